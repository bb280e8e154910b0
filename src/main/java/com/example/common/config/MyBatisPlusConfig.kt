/*
 * Registers MyBatis-Plus Spring beans: a MySQL pagination interceptor, a configuration customizer
 * and the custom SQL injector that gives mappers their extra batch and locking statements.
 */
package com.example.common.config

import com.baomidou.mybatisplus.annotation.DbType
import com.baomidou.mybatisplus.autoconfigure.ConfigurationCustomizer
import com.baomidou.mybatisplus.extension.MybatisMapWrapperFactory
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class MyBatisPlusConfig {
    @Bean
    open fun paginationInterceptor(): PaginationInnerInterceptor {
        // DbType.MYSQL selects the dialect used to build the LIMIT and count SQL for paged
        // queries.
        return PaginationInnerInterceptor(DbType.MYSQL)
    }

    @Bean
    open fun mybatisConfigurationCustomizer(): ConfigurationCustomizer {
        return ConfigurationCustomizer { configuration ->
            // 开启驼峰命名映射
            configuration.isMapUnderscoreToCamelCase = true
            // The map wrapper factory lets map results use camel-case keys when
            // underscore-to-camel mapping is enabled.
            configuration.objectWrapperFactory = MybatisMapWrapperFactory()
        }
    }

    @Bean
    open fun insertBatchSqlInjector(): InsertBatchSqlInjector {
        return InsertBatchSqlInjector()
    }
}
