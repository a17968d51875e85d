package com.github.evtalix.mybatisplus.encrypt.plugin;

import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;
import com.baomidou.mybatisplus.core.conditions.ISqlSegment;
import com.baomidou.mybatisplus.core.conditions.segments.MergeSegments;
import com.baomidou.mybatisplus.core.conditions.segments.NormalSegmentList;
import com.baomidou.mybatisplus.core.enums.SqlKeyword;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.constant.EncryptConstants;
import com.github.evtalix.mybatisplus.encrypt.core.AbstractFieldConvertor;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.springframework.util.Assert;

/**
 * @Description 抽象拦截器
 */
public abstract class AbstractInterceptor extends AbstractFieldConvertor implements Interceptor {

    /**
     * 加解密插件
     */
    protected final Encrypt encrypt;
    protected final EncryptConfigProperties encryptConfigProperties;

    /**
     * Round-trips a fixed text through encrypt and decrypt, so a mismatched Encrypt fails here
     * with IllegalArgumentException instead of on the first statement.
     */
    public AbstractInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
        Objects.requireNonNull(encrypt, "encrypt should not be null!");

        String plaintext = "Encryption and Decryption Algorithm Preheating...";
        String encryptText = encrypt.encrypt(plaintext);
        String decryptText = encrypt.decrypt(encryptText);
        Assert.isTrue(plaintext.equals(decryptText), "Inconsistency in Encryption and Decryption Algorithms");

        this.encrypt = encrypt;
        // Not null-checked; isMixedQueryMode needs it non-null.
        this.encryptConfigProperties = encryptConfigProperties;
    }


    /**
     * 处理参数实体对象（更新、插入实体对象加密）
     *
     * @param param 参数对象
     */
    protected void handleParameters(Object param) throws Exception {
        // 获取参数对象的字段-加密字段关系
        Map<String, SensitiveField> columnNameAndFieldMap = ReflectionUtils.getEncryptColumnNameAndFieldMapFromCache(param.getClass());
        // Classes without sensitive fields are left untouched.
        if (CollectionUtils.isEmpty(columnNameAndFieldMap)) {
            return;
        }
        for (Map.Entry<String, SensitiveField> entry : columnNameAndFieldMap.entrySet()) {
            SensitiveField field = entry.getValue();
            String value = (String) field.getValue(param);
            // Null or blank values stay as they are and are never turned into ciphertext.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            String encryptValue = convert(value, field.getJsonPaths());
            // Writes the ciphertext into the object in place; callers pass a clone so their own
            // object keeps plaintext.
            field.setValue(param, encryptValue);
        }
    }

    /**
     * 处理参数实体对象（更新、查询、分页条件加密）
     *
     * @param wrapper 参数对象
     */
    protected void handleParameters(AbstractWrapper<?, ?, ?> wrapper, BoundSql boundSql) throws Exception {
        AtomicInteger seq = getSeq(wrapper);
        // 如果为-1，说明条件为空
        if (seq.get() == -1) {
            return;
        }
        handleParameters(wrapper, seq, boundSql);
    }

    /**
     * 获取条件参数序列起始位置
     *
     * @param wrapper wrapper
     * @return 序列
     */
    protected AtomicInteger getSeq(AbstractWrapper<?, ?, ?> wrapper) {
        MergeSegments mergeSegments = wrapper.getExpression();
        String sqlSegment = mergeSegments.getSqlSegment();
        Matcher matcher = EncryptConstants.VAL_PATTERN.matcher(sqlSegment);
        int seq = matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        return new AtomicInteger(seq);
    }

    /**
     * 处理参数条件
     *
     * @param wrapper 处理的wrapper
     */
    protected void handleParameters(AbstractWrapper<?, ?, ?> wrapper, AtomicInteger seq, BoundSql boundSql) throws Exception {
        SqlKeyword sqlKeyword = null;
        String columnName = null;
        // 忽略步骤
        int ignoreSteps = 0;
        MergeSegments mergeSegments = wrapper.getExpression();
        NormalSegmentList normalSegmentList = mergeSegments.getNormal();
        for (ISqlSegment iSqlSegment : normalSegmentList) {
            if (iSqlSegment instanceof SqlKeyword) {
                sqlKeyword = (SqlKeyword) iSqlSegment;
                if (Arrays.asList(SqlKeyword.BETWEEN, SqlKeyword.NOT_BETWEEN).contains(sqlKeyword)) {
                    // The next two values after BETWEEN or NOT BETWEEN still take sequence numbers
                    // but are not encrypted.
                    ignoreSteps = 2;
                }
                if (Arrays.asList(SqlKeyword.IS_NULL, SqlKeyword.IS_NOT_NULL).contains(sqlKeyword)) {
                    // IS NULL and IS NOT NULL take no value, so the next plain segment is a column
                    // again.
                    columnName = null;
                }
                continue;
            }

            if (iSqlSegment instanceof AbstractWrapper) {
                // The nested wrapper advances the shared counter, so numbering continues after it.
                handleParameters((AbstractWrapper<?, ?, ?>) iSqlSegment, seq, boundSql);
                continue;
            }

            if (Objects.isNull(columnName)) {
                columnName = iSqlSegment.getSqlSegment();
                continue;
            }

            // 自增序列
            int curSeq = seq.getAndIncrement();
            String curColumnName = columnName;
            // Reset so the following plain segment is read as a column again; after the first
            // BETWEEN value the column is kept, so the second value is read as a value too.
            if (ignoreSteps != 2) {
                columnName = null;
            }

            if (ignoreSteps > 0) {
                // between + and，需要特殊处理
                ignoreSteps--;
                continue;
            }

            // 条件值
            Object fieldValue;
            try {
                fieldValue = ReflectionUtils.getValue(iSqlSegment, "arg$2");
            } catch (NoSuchFieldException e) {
                // An IN subquery (inSql, notInSql) holds no value and takes no sequence number.
                seq.decrementAndGet();
                continue;
            }

            SensitiveField sensitiveField = ReflectionUtils.getSensitiveField(wrapper.getEntityClass(), curColumnName);
            // 不需要加密
            if (Objects.isNull(sensitiveField)) {
                // An IN list on another column takes one sequence number per element as well.
                if (Arrays.asList(SqlKeyword.IN, SqlKeyword.NOT_IN).contains(sqlKeyword) && fieldValue instanceof Collection) {
                    seq.addAndGet(((Collection<?>) fieldValue).size() - 1);
                }
                continue;
            }

            // 没有传值或为空不加密
            if (isNullOrBlank(fieldValue)) {
                continue;
            }

            // A list or set value takes one sequence number per element, and the first reuses
            // curSeq. For example, a 3-element list starting at 5 uses 5, 6 and 7. Null or blank
            // elements still use up their number.
            if (fieldValue instanceof Collection) {
                List<?> values = new ArrayList<>((Collection<?>) fieldValue);
                int size = values.size();
                for (int i = 0; i < size; i++) {
                    Object item = values.get(i);
                    if (i > 0) {
                        curSeq = seq.getAndIncrement();
                    }

                    if (!isNullOrBlank(item)) {
                        setParamNameValuePairs(curSeq, (String) item, wrapper, sensitiveField, boundSql, sqlKeyword);
                    }
                }
            } else {
                setParamNameValuePairs(curSeq, (String) fieldValue, wrapper, sensitiveField, boundSql, sqlKeyword);
            }
        }
    }

    /**
     * 是否为null、或为空串
     */
    protected boolean isNullOrBlank(Object o) {
        // Non-String values are never treated as blank.
        return Objects.isNull(o) || (o instanceof String && StringUtils.isBlank((String) o));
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
    protected void setParamNameValuePairs(int seq, String value, AbstractWrapper<?, ?, ?> wrapper,
                                          SensitiveField sensitiveField, BoundSql boundSql, SqlKeyword sqlKeyword) throws Exception {

    }

    /**
     * 是否走混合查询模式/兼容模式
     * 默认：仅加密数据不参与条件运算
     * 是： 兼容已有数据库内容加密和未加密的，参与条件运算
     *
     * @return boolean
     */
    protected boolean isMixedQueryMode() {
        return encryptConfigProperties.isMixedQueryMode();
    }
}
