/*
 * Registers the encryption beans when the application context holds an Encrypt implementation.
 * These are three interceptors that share that Encrypt and the bound EncryptConfigProperties, the
 * CleanTableProcessor for encrypting existing rows, and SpringBeanUtil, through which
 * CleanTableProcessor looks up mapper beans. Each bean method gets its dependencies as parameters
 * from the container, so a single Encrypt bean is shared by all of them.
 */
package com.github.evtalix.mybatisplus.encrypt.config;

import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.core.CleanTableProcessor;
import com.github.evtalix.mybatisplus.encrypt.plugin.DecryptInterceptor;
import com.github.evtalix.mybatisplus.encrypt.plugin.EncryptParameterInterceptor;
import com.github.evtalix.mybatisplus.encrypt.plugin.EncryptPrepareInterceptor;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.util.SpringBeanUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnBean(value = Encrypt.class)
@EnableConfigurationProperties(EncryptConfigProperties.class)
public class EncryptAutoConfiguration {
	@Bean
	DecryptInterceptor newDecryptInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
		return new DecryptInterceptor(encrypt, encryptConfigProperties);
	}

	@Bean
	EncryptPrepareInterceptor newEncryptPrepareInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
		return new EncryptPrepareInterceptor(encrypt, encryptConfigProperties);
	}

	@Bean
	EncryptParameterInterceptor newEncryptParameterInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
		return new EncryptParameterInterceptor(encrypt, encryptConfigProperties);
	}

	@Bean
	CleanTableProcessor newCleanTableProcessor(Encrypt encrypt) {
		return new CleanTableProcessor(encrypt);
	}

	@Bean
	SpringBeanUtil newSpringBeanUtil() {
		return new SpringBeanUtil();
	}
}
