CREATE TABLE IF NOT EXISTS message_channel_config (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    channel_type VARCHAR(16) NOT NULL,
    provider_code VARCHAR(32) NOT NULL,
    channel_name VARCHAR(100) NOT NULL,
    config_json TEXT,
    secret_json TEXT,
    enabled TINYINT NOT NULL DEFAULT 1,
    is_default TINYINT NOT NULL DEFAULT 0,
    health_status VARCHAR(16) NOT NULL DEFAULT 'UNKNOWN',
    health_message TEXT,
    last_health_check_time DATETIME,
    remark VARCHAR(255),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
