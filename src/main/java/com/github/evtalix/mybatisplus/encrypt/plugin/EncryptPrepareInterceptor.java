/*
 * Only in mixed query mode, widens IN and NOT IN conditions on encrypted columns so that rows
 * stored either encrypted or in plaintext can match. It runs at StatementHandler.prepare, while
 * the wrapper still holds plaintext. For each matching value it adds a second "?" next to the
 * value's placeholder and binds the plaintext there under a "_plain" key.
 * EncryptParameterInterceptor later encrypts the original key. Other keywords are left unchanged,
 * and failures are only logged, so the statement still runs.
 */
package com.github.evtalix.mybatisplus.encrypt.plugin;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.enums.SqlKeyword;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;

import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.util.ReflectionUtils;
import com.github.evtalix.mybatisplus.encrypt.util.StringUtil;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;

/**
 * @Description sql预编译拦截器
 */
@Slf4j
@Intercepts({
        @Signature(type= StatementHandler.class,
                method = "prepare",
                args = {Connection.class, Integer.class})
})
public class EncryptPrepareInterceptor extends AbstractInterceptor {

    public EncryptPrepareInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
        super(encrypt, encryptConfigProperties);
    }

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        // When mixed mode is off, the statement passes through untouched.
        if (isMixedQueryMode()) {
            long start = System.currentTimeMillis();
            try {
                StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
                BoundSql boundSql = statementHandler.getBoundSql();
                Object parameterObject = boundSql.getParameterObject();
                if (parameterObject instanceof MapperMethod.ParamMap) {
                    // 查询条件对象
                    MapperMethod.ParamMap<Object> paramMap = (MapperMethod.ParamMap<Object>) parameterObject;
                    if (paramMap.containsKey("ew") && Objects.nonNull(paramMap.get("ew"))) {
                        AbstractWrapper<Object, ?, ?> wrapper = (AbstractWrapper<Object, ?, ?>) paramMap.get("ew");
                        if (Objects.nonNull(wrapper.getEntityClass()) && CollectionUtils.isNotEmpty(wrapper.getExpression().getNormal())) {
                            // 条件
                            handleParameters(wrapper, boundSql);
                        }
                    }
                }
            } catch (Exception e) {
                // The error is swallowed, so the statement runs with whatever changes were already
                // made.
                log.error("prepare encrypt fail", e);
            }
            long cost = System.currentTimeMillis() - start;
            if (cost > 10L) {
                log.info("prepare encrypt cost:{}ms", cost);
            }
        }
        return invocation.proceed();
    }

    /**
     * 设置wrapper参数对
     *
     * @param seq            序列
     * @param value          原始值
     * @param wrapper        wrapper
     * @param sensitiveField 加密信息
     * @param boundSql       绑定sql
     * @param sqlKeyword     sql关键词
     */
    @Override
    protected void setParamNameValuePairs(int seq, String value, AbstractWrapper<?, ?, ?> wrapper,
                                          SensitiveField sensitiveField, BoundSql boundSql, SqlKeyword sqlKeyword) throws IllegalAccessException, NoSuchFieldException {

        // The key matches the one EncryptParameterInterceptor later encrypts, for example
        // MPGENVAL4 for seq 4.
        String genName = "MPGENVAL" + seq;
        // in or not in的时候的特殊处理
        if (Arrays.asList(SqlKeyword.IN, SqlKeyword.NOT_IN).contains(sqlKeyword)) {
            // This is the property name MyBatis-Plus writes into the wrapper's bound SQL for this
            // value.
            String property = String.format("ew.paramNameValuePairs.%s", genName);
            List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
            int size = parameterMappings.size();
            for (int i = 0; i < size; i++) {
                ParameterMapping parameterMapping = parameterMappings.get(i);
                // 找到参数
                if (!parameterMapping.getProperty().equals(property)) {
                    continue;
                }
                String plainProperty = String.format("%s_plain", genName);
                // Registering the additional parameter lets MyBatis resolve the new property name
                // when binding.
                boundSql.setAdditionalParameter(plainProperty, value);
                // The new mapping reuses the original mapping's configuration and type handler.
                ParameterMapping plainMapping = new ParameterMapping.Builder(getConfiguration(parameterMapping),
                        plainProperty, parameterMapping.getTypeHandler()).build();
                // 特殊处理，使用序号反向参数点位
                String newSql = StringUtil.replaceNthOccurrenceReverse(boundSql.getSql(), "?", "?, ?", size - i);
                // Inserting at index i moves the original mapping to i + 1, so the plaintext binds
                // first and the encrypted value second.
                parameterMappings.add(i, plainMapping);
                // 重新赋值sql
                ReflectionUtils.setField(boundSql, "sql", newSql);
                // Only the first mapping whose property matches is expanded.
                return;
            }
        }
    }

    // Reads the private configuration field by reflection, and throws if that field is absent.
    private static Configuration getConfiguration(ParameterMapping parameterMapping) throws NoSuchFieldException, IllegalAccessException {
        Field field = ParameterMapping.class.getDeclaredField("configuration");
        field.setAccessible(true);
        return (Configuration) field.get(parameterMapping);
    }

    @Override
    protected String convert(String value) {
        // Encrypts in the same way as EncryptParameterInterceptor.
        return encrypt.encrypt(value);
    }
}
