CREATE TABLE IF NOT EXISTS push_template (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    template_code VARCHAR(50) NOT NULL,
    template_name VARCHAR(100) NOT NULL,
    channel_type VARCHAR(16) NOT NULL,
    msg_type INT,
    msg_category INT,
    channel_id BIGINT,
    external_id VARCHAR(100),
    content_pattern TEXT,
    is_enable TINYINT NOT NULL DEFAULT 1,
    description VARCHAR(255),
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_push_template_code (template_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS push_log (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    source_system VARCHAR(64),
    unique_id VARCHAR(100),
    receiver VARCHAR(255),
    channel_type VARCHAR(16),
    msg_type VARCHAR(32),
    template_code VARCHAR(50),
    template_params TEXT,
    final_content TEXT,
    status TINYINT NOT NULL DEFAULT 0,
    fail_reason TEXT,
    retry_count INT NOT NULL DEFAULT 0,
    send_time DATETIME,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_push_log_unique_id (unique_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS message (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    topic VARCHAR(100),
    content TEXT,
    status INT NOT NULL DEFAULT 0,
    deleted TINYINT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
