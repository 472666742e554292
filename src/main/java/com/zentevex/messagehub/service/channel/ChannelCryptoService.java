package com.zentevex.messagehub.service.channel;

import com.zentevex.messagehub.config.MessageChannelProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 通道密钥配置的加解密与脱敏。
 *
 * <p>AES-256-GCM with a key derived by SHA-256 from messagehub.channel.security.encryption-key;
 * the stored text is Base64 of a random 12-byte IV followed by the ciphertext and tag.
 */
@Service
public class ChannelCryptoService {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MessageChannelProperties properties;

    public ChannelCryptoService(MessageChannelProperties properties) {
        this.properties = properties;
    }

    public String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length)
                    .put(iv).put(cipherText).array());
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("通道密钥加密失败", exception);
        }
    }

    public String decrypt(String encryptedText) {
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            throw new IllegalStateException("通道密钥解密失败，请检查加密密钥配置", exception);
        }
    }

    /**
     * Keeps at most the first and last two characters, e.g. "abcdef123456" gives "ab****56"; a
     * value of eight characters or fewer is shown only as "****".
     */
    public String mask(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (value.length() <= 8) {
            return "****";
        }
        return value.substring(0, 2) + "****" + value.substring(value.length() - 2);
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        String encryptionKey = properties.getSecurity().getEncryptionKey();
        if (!StringUtils.hasText(encryptionKey)) {
            throw new IllegalStateException("未配置通道加密密钥 messagehub.channel.security.encryption-key，无法保存或读取通道密钥");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
