DROP TABLE IF EXISTS test_order;
CREATE TABLE test_order (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_no VARCHAR(32),
    total_amount DECIMAL(12, 2),
    qty INT,
    deleted INT NOT NULL DEFAULT 0
);
