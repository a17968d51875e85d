package com.github.evtalix.mybatisplus.encrypt.sample;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptClass;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptField;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ibatis.annotations.Mapper;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The application's part in the tests: one Encrypt bean, an entity and its mappers. The library
 * itself comes in through its auto-configuration, this package lies outside its own.
 */
@SpringBootApplication
public class SampleApplication {

    /**
     * Ciphertext is "enc:" and the Base64 of the text; decrypting anything else fails.
     */
    @Bean
    Encrypt encrypt() {
        return new SampleEncrypt();
    }

    public static class SampleEncrypt implements Encrypt {
        @Override
        public String encrypt(String value) {
            return "enc:" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decrypt(String value) {
            if (!value.startsWith("enc:")) {
                throw new IllegalArgumentException("not encrypted");
            }
            return new String(Base64.getDecoder().decode(value.substring(4)), StandardCharsets.UTF_8);
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EncryptClass
    public static class Customer {
        private Long id;
        private String name;
        @EncryptField
        private String phone;
        @EncryptField(jsonPaths = {"$.card", "$.cvv"})
        private String info;
    }

    /**
     * The same table, read through a class without @EncryptClass.
     */
    @Data
    @TableName("customer")
    public static class PlainCustomer {
        private Long id;
        @EncryptField
        private String phone;
    }

    @Mapper
    public interface CustomerMapper extends BaseMapper<Customer> {
    }

    @Mapper
    public interface PlainCustomerMapper extends BaseMapper<PlainCustomer> {
    }
}
