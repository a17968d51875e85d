/*
 * Encrypts sensitive values just before MyBatis binds them to a PreparedStatement. For a ParamMap
 * it handles the "ew" wrapper three ways: its condition entity, the SET clause of an update, and
 * the values of its where conditions, which the inherited segment walker maps to MPGENVAL keys. It
 * also handles an "et" insert or update entity. Any other parameter object is encrypted only if
 * its class has encrypted columns. Objects are cloned before they are changed, so the caller's
 * instance keeps its plaintext.
 */
package com.github.evtalix.mybatisplus.encrypt.plugin;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.enums.SqlKeyword;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.constant.EncryptConstants;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.util.ReflectionUtils;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.springframework.beans.BeanUtils;

/**
 * @Description 参数加密
 */
@Slf4j
@Intercepts({
        // setParameters runs after prepare, so EncryptPrepareInterceptor still sees plaintext in
        // the wrapper.
        @Signature(type = ParameterHandler.class, method = "setParameters", args = {PreparedStatement.class})
})
public class EncryptParameterInterceptor extends AbstractInterceptor {

    public EncryptParameterInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
        super(encrypt, encryptConfigProperties);
    }

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        // Timing is logged only when encryption takes more than 10 ms.
        long start = System.currentTimeMillis();
        ParameterHandler parameterHandler = (ParameterHandler) invocation.getTarget();
        Object parameterObject = parameterHandler.getParameterObject();
        // A statement with no parameters has nothing to encrypt.
        if (Objects.isNull(parameterObject)) {
            return invocation.proceed();
        }

        try {
            if (parameterObject instanceof MapperMethod.ParamMap) {
                MapperMethod.ParamMap<Object> paramMap = (MapperMethod.ParamMap<Object>) parameterObject;
                // "ew" is the key MyBatis-Plus uses for the query or update wrapper, and a null
                // value skips all wrapper handling.
                if (paramMap.containsKey("ew") && Objects.nonNull(paramMap.get("ew"))) {
                    // 查询条件
                    AbstractWrapper<Object, ?, ?> wrapper = (AbstractWrapper<Object, ?, ?>) paramMap.get("ew");
                    // 条件实体
                    if (Objects.nonNull(wrapper.getEntity())) {
                        // The clone is a shallow property copy, so nested objects are still shared
                        // with the caller's entity.
                        wrapper.setEntity(clone(wrapper.getEntity()));
                        handleParameters(wrapper.getEntity());
                    }
                    // Only update wrappers carry a SET string, and its values are encrypted by the
                    // single-argument overload below.
                    if (Objects.nonNull(wrapper.getEntityClass()) && StringUtils.isNotBlank(wrapper.getSqlSet())) {
                        handleParameters(wrapper);
                    }
                    // boundSql is passed as null because the setParamNameValuePairs override here
                    // does not use it.
                    if (Objects.nonNull(wrapper.getEntityClass()) && CollectionUtils.isNotEmpty(wrapper.getExpression().getNormal())) {
                        // 条件
                        handleParameters(wrapper, null);
                    }
                }
                // "et" holds the entity of a MyBatis-Plus insert or update, and it is replaced by
                // an encrypted clone.
                if (paramMap.containsKey("et") && Objects.nonNull(paramMap.get("et"))) {
                    // 实体对象(插入、更新)
                    paramMap.put("et", clone(paramMap.get("et")));
                    handleParameters(paramMap.get("et"));
                }
            } else {
                // Here the parameter is a plain object, and only classes with encrypted columns
                // are cloned and changed.
                Map<String, SensitiveField> columnNameAndFieldMap = ReflectionUtils.getEncryptColumnNameAndFieldMapFromCache(parameterObject.getClass());
                if (!CollectionUtils.isEmpty(columnNameAndFieldMap)) {
                    // The handler's parameterObject field is swapped for the clone by reflection
                    // and then read back. Encryption therefore lands on the clone, which is the
                    // object that gets bound.
                    ReflectionUtils.setField(parameterHandler, "parameterObject", clone(parameterObject));
                    handleParameters(parameterHandler.getParameterObject());
                }
            }
        } catch (Exception e) {
            // Any failure is logged and thrown, so the statement never runs with sensitive values
            // bound as given.
            log.error("parameter encrypt fail", e);
            // Rethrowing means the statement never runs when encryption has failed.
            throw e;
        }
        long cost = System.currentTimeMillis() - start;
        if (cost > 10L) {
            log.info("parameter encrypt cost:{}ms", cost);
        }
        return invocation.proceed();
    }

    /**
     * 如果改变了原参数内容，需要复制一份原始参数后续使用
     * 可能会引起其他问题（比如说：list、map等结构无法正常复制）
     *
     * @param source 源对象
     * @return 对象
     */
    public static Object clone(Object source) {
        // Needs a no-argument constructor and copies only properties that have matching getters
        // and setters.
        Object result = BeanUtils.instantiateClass(source.getClass());
        BeanUtils.copyProperties(source, result);
        return result;
    }

    /**
     * 处理update set columName = XXXX的问题
     *
     * @param wrapper 条件对象
     */
    protected void handleParameters(AbstractWrapper<?, ?, ?> wrapper) {
        // Each comma-separated assignment is matched on its own.
        String[] sqlSet = wrapper.getSqlSet().split(",");
        for (String sql : sqlSet) {
            // 找到 column = XXX
            Matcher matcher = EncryptConstants.SQL_SET_PATTERN.matcher(sql);
            while (matcher.find()) {
                // Group 1 is taken as the column and group 2 as the number after MPGENVAL, so a
                // number of 3 selects key MPGENVAL3.
                String columnName = matcher.group(1);
                SensitiveField sensitiveField = ReflectionUtils.getSensitiveField(wrapper.getEntityClass(), columnName);
                // 不需要加密
                if (Objects.isNull(sensitiveField)) {
                    continue;
                }

                String genName = "MPGENVAL" + matcher.group(2);
                String value = (String) wrapper.getParamNameValuePairs().get(genName);
                // A missing or blank stored value is left as it is.
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                // The column's JSON paths go to convert as well, so a JSON column can be encrypted
                // by path instead of as a whole.
                String encryptValue = convert(value, sensitiveField.getJsonPaths());
                // 重新赋值为密文
                wrapper.getParamNameValuePairs().put(genName, encryptValue);
            }
        }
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
                                          SensitiveField sensitiveField, BoundSql boundSql, SqlKeyword sqlKeyword) {
        // 通过序号获取参数对中的key获取value并加密
        String genName = "MPGENVAL" + seq;
        // Overwrites the plaintext stored under the computed key: for seq 5 the ciphertext
        // replaces the value at MPGENVAL5.
        String encryptValue = convert(value, sensitiveField.getJsonPaths());
        // 重新赋值为密文
        wrapper.getParamNameValuePairs().put(genName, encryptValue);
    }

    @Override
    protected String convert(String value) {
        // Each conversion in this interceptor is an encryption.
        return encrypt.encrypt(value);
    }
}
