/*
 * Encrypts the stored values of chosen sensitive columns in one table in place, walking the rows
 * in primary-key order in pages of EncryptConstants.PAGE_SIZE. cleanTable checks the TableInfo and
 * fetches the mapper bean through SpringBeanUtil, so the Spring context must already be up. For
 * each page it selects rows by key, encrypts every non-blank sensitive value through the inherited
 * convert with that field's JSON paths, and updates the row by key. The one-argument convert
 * override delegates to the injected Encrypt.
 */
package com.github.evtalix.mybatisplus.encrypt.core;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.enums.SqlKeyword;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.sql.StringEscape;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.core.toolkit.support.SerializedLambda;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptClass;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptField;
import com.github.evtalix.mybatisplus.encrypt.constant.EncryptConstants;
import com.github.evtalix.mybatisplus.encrypt.constant.MySQLKeyword;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;
import com.github.evtalix.mybatisplus.encrypt.model.TableInfo;
import com.github.evtalix.mybatisplus.encrypt.util.ReflectionUtils;
import com.github.evtalix.mybatisplus.encrypt.util.SpringBeanUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.ibatis.reflection.property.PropertyNamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CleanTableProcessor extends AbstractFieldConvertor {

	private static final Logger log = LoggerFactory.getLogger(CleanTableProcessor.class);

	private final Encrypt encrypt;

	public CleanTableProcessor(Encrypt encrypt) {
		this.encrypt = encrypt;
	}

	/**
	 * 对表进行加密和脱敏
	 * @param tableInfo 表信息
	 */
	public <T> void cleanTable(TableInfo<T> tableInfo) throws NoSuchFieldException, IllegalAccessException {
		// 校验mapperClass是否为null
		Class<? extends BaseMapper<T>> mapperClass = tableInfo.getMapperClass();
		Assert.notNull(mapperClass, "mapperClass must not be null");

		// 从Spring容器中获取Bean
		BaseMapper<T> baseMapper = SpringBeanUtil.getBean(mapperClass);
		Assert.notNull(baseMapper, "The mapperClass '%s' bean not found", mapperClass);

		// 校验entityClass是否为null
		Class<T> entityClass = tableInfo.getEntityClass();
		Assert.notNull(entityClass, "entityClass must not be null");

		// 校验entityClass是否有@EncryptClass注解
		EncryptClass encryptClass = entityClass.getAnnotation(EncryptClass.class);
		Assert.notNull(encryptClass, "The entityClass '%s' is not @EncryptClass annotation", entityClass);

		// 校验sensitiveColumns是否为空
		SFunction<T, String>[] sensitiveColumns = tableInfo.getSensitiveColumns();
		Assert.notEmpty(sensitiveColumns, "sensitiveColumns must not be null or empty");

		List<String> normalColumnNameList = new ArrayList<>();
		// 校验成员变量是否有@EncryptField注解
		for (SFunction<T, String> sensitiveColumn : sensitiveColumns) {
			// A column whose field lacks @EncryptField fails the whole call before any row is
			// read. The order of sensitiveColumns sets the order of the selected columns.
			Field sensitiveField = ReflectionUtils.getFieldFromCache(entityClass, getFieldNameBySFunction(sensitiveColumn));
			EncryptField encryptField = sensitiveField.getAnnotation(EncryptField.class);
			Assert.notNull(encryptField, "The fieldName '%s' is not @EncryptField annotation", sensitiveField.getName());
			normalColumnNameList.add(ReflectionUtils.getColumnNameByField(sensitiveField));
		}

		// 判断是否有使用@TableName注解，如果有使用注解的表名，如果没有就通过驼峰转下划线
		TableName tableNameAnnotation = entityClass.getAnnotation(TableName.class);
		// Used only in log messages; the queries go to whatever table the mapper maps. For
		// example, UserInfo with no @TableName value is logged as user_info.
		String tableName = (Objects.isNull(tableNameAnnotation) || StringUtils.isBlank(tableNameAnnotation.value()))
					? StringUtils.camelToUnderline(entityClass.getSimpleName())
					: tableNameAnnotation.value();
		log.info("Currently cleaning tableName:{} and columnNames:{}", tableName.toUpperCase(), normalColumnNameList);

		String primaryColumnName;
		SFunction<T, Long> primaryColumn = tableInfo.getPrimaryColumn();
		// Without an explicit key column, a column named ID is assumed. Either way the entity's
		// key property must hold a Long, because each row's key is cast to Long below.
		if (Objects.isNull(primaryColumn)) {
			primaryColumnName = "ID";
		} else {
			Field primaryField = ReflectionUtils.getFieldFromCache(entityClass, getFieldNameBySFunction(primaryColumn));
			primaryColumnName = ReflectionUtils.getColumnNameByField(primaryField);
		}

		String normalColumnNames = String.join(",", normalColumnNameList);
		// Keyed by column name. Each sensitive column gathered above is looked up here per value
		// to get its JSON paths.
		Map<String, SensitiveField> columnNameAndFieldMap = ReflectionUtils.getEncryptColumnNameAndFieldMapFromCache(tableInfo.getEntityClass());

		// id is the highest key handled so far and the exclusive lower bound of the next page.
		// retryId holds the key of a row whose update already failed once, or 0 when there is
		// none.
		long id = 0L;
		long retryId = 0L;
		pageLoop:
		while (true) {
			QueryWrapper<T> queryWrapper = new QueryWrapper<>();
			queryWrapper.setEntityClass(tableInfo.getEntityClass());
			queryWrapper.select(primaryColumnName, normalColumnNames);
			queryWrapper.gt(primaryColumnName, id);
			// The fragment repeats the key bound as a literal behind OR, e.g. 'OR ID > 400 ORDER BY
			// ID LIMIT 200'. Since AND binds tighter than OR, a row past id still matches even if
			// other conditions are ANDed into the WHERE. Pages come in key order, so the last row
			// holds the page's highest key.
			queryWrapper.last(String.format("%s %s %s %s %s %s %s %s", SqlKeyword.OR.getSqlSegment(), primaryColumnName,
					SqlKeyword.GT.getSqlSegment(), id, SqlKeyword.ORDER_BY.getSqlSegment(), primaryColumnName,
					MySQLKeyword.LIMIT.getSqlSegment(), EncryptConstants.PAGE_SIZE));
			List<T> list = baseMapper.selectList(queryWrapper);
			// An empty page means no rows are left past id.
			if (CollectionUtils.isEmpty(list)) {
				break;
			}

			for (T entity : list) {
				// id advances per row rather than per page, so a retry can restart exactly at the
				// failing row.
				id = (Long) ReflectionUtils.getValue(entity, StringUtils.underlineToCamel(primaryColumnName));
				// 清洗循环中，跳过为空的字段
				Map<String, String> nonBlankColumnMap = getNonBlankColumnMap(entity, normalColumnNameList);
				// Rows whose sensitive values are all blank get no update, but id still moves past
				// them.
				if (CollectionUtils.isEmpty(nonBlankColumnMap)) {
					continue;
				}

				UpdateWrapper<T> updateWrapper = new UpdateWrapper<>();
				updateWrapper.eq(primaryColumnName, id);

				StringBuilder sqlSegment = new StringBuilder();
				// The appended fragment restates the key and IN conditions as escaped literals
				// behind OR, e.g. ' OR ID = 7 AND MOBILE IN ('a', 'enc(a)')'. Each OR branch binds
				// its ANDs first, so either branch alone still pins the row to this key.
				sqlSegment.append(String.format(" %s %s %s %s", SqlKeyword.OR.getSqlSegment(), primaryColumnName,
						SqlKeyword.EQ.getSqlSegment(), id));
				for (Map.Entry<String, String> entry : nonBlankColumnMap.entrySet()) {
					SensitiveField field = columnNameAndFieldMap.get(entry.getKey());
					String encryptValue = convert(entry.getValue(), field.getJsonPaths());

					updateWrapper.in(entry.getKey(), entry.getValue(), encryptValue);

					sqlSegment.append(String.format(" %s %s %s (%s, %s)", SqlKeyword.AND.getSqlSegment(), entry.getKey(),
							SqlKeyword.IN.getSqlSegment(), StringEscape.escapeString(entry.getValue()),
						StringEscape.escapeString(encryptValue)));
				}

				updateWrapper.last(sqlSegment.toString());
				int updatedCnt = baseMapper.update(entity, updateWrapper);
				if (updatedCnt == 0) {
					// 更新条件要求字段值仍为原值或加密值，记录在清洗期间被修改时会更新失败，此时从该记录起重新查询并重试一次
					if (retryId != id) {
						// For example, if row 401 fails, retryId becomes 401 and id 400, so the
						// next page starts at key 401 and rereads it. A second failure on 401 only
						// logs a warning and moves on.
						retryId = id;
						id = retryId - 1;
						continue pageLoop;
					} else {
						log.warn("Currently cleaning tableName:{} [{}:{}] update fail", tableName.toUpperCase(),
								primaryColumnName, id);
					}
				}
				// Cleared after each row that reaches this point, so a later failure on a
				// different row gets its own retry.
				retryId = 0L;
			}

			// A short page is the last one, which saves the empty query that would otherwise end
			// the loop. A retry jump skips this check.
			if (list.size() < EncryptConstants.PAGE_SIZE) {
				break;
			}
		}
	}

	/**
	 * A method reference such as Entity::getMobile resolves to "mobile", which ReflectionUtils
	 * then looks up as a field of the entity class.
	 */
	private static <T> String getFieldNameBySFunction(SFunction<T, ?> sFunction) {
		SerializedLambda lambda = LambdaUtils.resolve(sFunction);
		// strip out the first "get" or "is" and lowcase the first char
		return PropertyNamer.methodToProperty(lambda.getImplMethodName());
	}

	/**
	 * 获取非空的，需要清洗的字段对应的值
	 * @param entity 实体对象
	 * @param columnNameList 字段列表
	 */
	private static <T> Map<String, String> getNonBlankColumnMap(T entity, List<String> columnNameList)
			throws NoSuchFieldException, IllegalAccessException {
		// Each value is read through the camel-cased property of its column, e.g. mobile_no to
		// mobileNo, and cast to String. Null or whitespace-only values are left out, and an empty
		// result makes the caller skip the row. Because this is a HashMap, iteration order is
		// arbitrary, and that only affects the order of the IN conditions.
		Map<String, String> nonBlankColumnMap = new HashMap<>();
		for (String columnName : columnNameList) {
			String columnValue = (String) ReflectionUtils.getValue(entity, StringUtils.underlineToCamel(columnName));
			if (StringUtils.isNotBlank(columnValue)) {
				nonBlankColumnMap.put(columnName, columnValue);
			}
		}
		return nonBlankColumnMap;
	}

	/**
	 * The callback for each value the inherited convert transforms. Here it always encrypts
	 * through the injected Encrypt.
	 */
	@Override
	protected String convert(String value) {
		return encrypt.encrypt(value);
	}
}
