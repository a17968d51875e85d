/*
 * Starts a Spring Boot application that scans this package for mappers and supplies the one
 * Encrypt bean the library needs. The bean is AES with a key taken from the example.aes-key
 * property, and its ciphertext is carried as Base64 text. Equal plaintexts give equal ciphertexts,
 * which is what lets encrypted query conditions match stored values.
 */
package com.github.evtalix.example;

import com.github.evtalix.mybatisplus.encrypt.Encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The host of the library: its Encrypt bean is all the library asks for.
 */
@SpringBootApplication
@MapperScan("com.github.evtalix.example")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * AES (ECB, so that the same text always gives the same ciphertext and conditions can match it),
     * Base64 text.
     */
    @Bean
    Encrypt encrypt(@Value("${example.aes-key}") String aesKey) {
        // The key is the property's UTF-8 bytes as they stand, so their count must be 16, 24 or
        // 32; any other length makes cipher init fail on every call.
        SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
        return new Encrypt() {
            @Override
            public String encrypt(String value) {
                return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public String decrypt(String value) {
                return new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
            }

            private byte[] aes(int mode, byte[] input) {
                try {
                    // A fresh Cipher is made per call, since a Cipher carries state between init
                    // and doFinal and this single bean may be called from several threads.
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(mode, key);
                    return cipher.doFinal(input);
                } catch (GeneralSecurityException e) {
                    // Checked crypto failures, such as a bad key length or bad padding on decrypt,
                    // surface as unchecked IllegalArgumentException.
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }
}
