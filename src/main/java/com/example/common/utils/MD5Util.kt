package com.example.common.utils

import cn.hutool.core.util.StrUtil
import org.apache.commons.codec.digest.DigestUtils
import org.slf4j.LoggerFactory
import java.security.MessageDigest

/**
 * MD5服务类
 */
object MD5Util {
    private val logger = LoggerFactory.getLogger(MD5Util::class.java)

    private const val defaultInputCharset = "UTF-8"

    /**
     * 签名字符串
     *
     * @param text 需要签名的字符串
     * @param key 密钥
     * @param defaultInputCharset 编码格式
     * @return 签名结果
     */
    fun sign(text: String, key: String, defaultInputCharset: String? = null): String {
        // The signature is MD5 hex of the text with the key appended, e.g. text "a=1", key "k"
        // hashes "a=1k".
        val content = text + key
        val ret = DigestUtils.md5Hex(getContentBytes(content, defaultInputCharset))
        logger.info("签名开始 text ：$text, 签名结果：$ret")
        return ret
    }

    /**
     * 验证签名字符串
     *
     * @param text 需要签名的字符串
     * @param sign 签名结果
     * @param key 密钥
     * @param inputCharset 编码格式
     * @return 验证结果
     */
    fun verify(text: String, sign: String, key: String, inputCharset: String?): Boolean {
        val charset = if (StrUtil.isEmpty(inputCharset)) defaultInputCharset else inputCharset
        val content = text + key
        val mysign = DigestUtils.md5Hex(getContentBytes(content, charset))
        // The comparison runs in constant time but is case-sensitive, so an uppercase hex
        // signature never matches.
        return MessageDigest.isEqual(mysign.toByteArray(Charsets.UTF_8), sign.toByteArray(Charsets.UTF_8))
    }

    // Encodes the content with the given charset, falling back to UTF-8 when none is given
    private fun getContentBytes(content: String, charset: String?): ByteArray {
        if (charset == null || "" == charset) {
            return content.toByteArray()
        }
        try {
            // Both unknown and malformed charset names raise IllegalArgumentException subclasses,
            // which are rethrown here.
            return content.toByteArray(charset(charset))
        } catch (e: IllegalArgumentException) {
            throw RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:$charset")
        }
    }
}
