DROP TABLE IF EXISTS demo_order;
CREATE TABLE demo_order (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_no VARCHAR(32),
    amount DECIMAL(12, 2),
    qty INT
);
