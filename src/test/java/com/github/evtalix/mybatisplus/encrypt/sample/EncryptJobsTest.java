/*
 * Integration tests that run the library inside the sample application and check each of its jobs
 * end to end. They cover writes storing ciphertext, encryption of conditions and set values on
 * sensitive columns, decryption on read, mixed query mode and its refresh, JSON paths, and
 * cleaning of plaintext rows. Each test starts from an empty customer table. Rows are written
 * either through the mapper or with plain JDBC, which plays the part of data written without the
 * library. Expected stored values are computed with a local SampleEncrypt.
 */
package com.github.evtalix.mybatisplus.encrypt.sample;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.config.EncryptAutoConfiguration;
import com.github.evtalix.mybatisplus.encrypt.core.CleanTableProcessor;
import com.github.evtalix.mybatisplus.encrypt.model.TableInfo;
import com.github.evtalix.mybatisplus.encrypt.plugin.DecryptInterceptor;
import com.github.evtalix.mybatisplus.encrypt.plugin.EncryptParameterInterceptor;
import com.github.evtalix.mybatisplus.encrypt.plugin.EncryptPrepareInterceptor;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.sample.SampleApplication.Customer;
import com.github.evtalix.mybatisplus.encrypt.sample.SampleApplication.CustomerMapper;
import com.github.evtalix.mybatisplus.encrypt.sample.SampleApplication.PlainCustomer;
import com.github.evtalix.mybatisplus.encrypt.sample.SampleApplication.PlainCustomerMapper;
import com.github.evtalix.mybatisplus.encrypt.sample.SampleApplication.SampleEncrypt;
import com.github.evtalix.mybatisplus.encrypt.util.CleanTableUtil;
import com.github.evtalix.mybatisplus.encrypt.util.SpringBeanUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.mybatis.spring.MyBatisSystemException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One test a job of the library, as an application uses it: through the mappers, reading what the
 * table holds with plain JDBC.
 */
@SpringBootTest
class EncryptJobsTest {

    /**
     * A and B are written through the mapper; P is written with plain JDBC as a plaintext row.
     */
    private static final String A = "13800001111";
    private static final String B = "13900002222";
    private static final String P = "13700003333";

    /**
     * Same algorithm as the context's bean, used only to compute what a column should hold, for
     * example "enc:" followed by the Base64 of A.
     */
    private final Encrypt encrypt = new SampleEncrypt();

    @Autowired
    private CustomerMapper customerMapper;
    @Autowired
    private PlainCustomerMapper plainCustomerMapper;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    @Autowired
    private ConfigurableApplicationContext context;
    @Autowired
    private EncryptConfigProperties encryptConfigProperties;

    /**
     * A mapper that no application registers.
     */
    interface UnregisteredMapper extends BaseMapper<Customer> {
    }

    @BeforeEach
    void emptyTable() {
        // Runs before every test; the Spring context and the table are shared between tests.
        jdbc.update("DELETE FROM customer");
    }

    private Customer insert(String name, String phone, String info) {
        Customer customer = new Customer(null, name, phone, info);
        customerMapper.insert(customer);
        return customer;
    }

    /**
     * Bypasses the mapper, so nothing is encrypted; MAX(id) returns the new row's id only because
     * ids grow with each insert.
     */
    private Long insertPlain(String name, String phone, String info) {
        jdbc.update("INSERT INTO customer (name, phone, info) VALUES (?, ?, ?)", name, phone, info);
        return jdbc.queryForObject("SELECT MAX(id) FROM customer", Long.class);
    }

    private Map<String, Object> stored(Long id) {
        // Reads raw column values; the keys come back upper-case, as the assertions use them.
        return jdbc.queryForMap("SELECT name, phone, info FROM customer WHERE id = ?", id);
    }

    private List<String> names(List<Customer> customers) {
        // Sorted so that name assertions do not depend on the order in which rows come back.
        return customers.stream().map(Customer::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void loadGivesTheBeansOnlyWithAnEncryptThatRoundTrips() {
        assertThat(sqlSessionFactory.getConfiguration().getInterceptors()).extracting(Object::getClass)
                .contains(DecryptInterceptor.class, EncryptPrepareInterceptor.class, EncryptParameterInterceptor.class);
        assertThat(context.getBean(CleanTableProcessor.class)).isNotNull();
        assertThat(context.getBean(SpringBeanUtil.class)).isNotNull();

        // A context with only the auto-configuration and no Encrypt bean must start, yet register
        // none of the library's beans.
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(EncryptAutoConfiguration.class));
        runner.run(noEncrypt -> assertThat(noEncrypt).hasNotFailed()
                .doesNotHaveBean(DecryptInterceptor.class).doesNotHaveBean(EncryptPrepareInterceptor.class)
                .doesNotHaveBean(EncryptParameterInterceptor.class).doesNotHaveBean(CleanTableProcessor.class)
                .doesNotHaveBean(SpringBeanUtil.class));
        // This Encrypt does not round-trip: any X encrypts to X + "!", and decrypting that gives X
        // + "!" back rather than X, so startup must fail with the given message.
        runner.withBean(Encrypt.class, () -> new Encrypt() {
            @Override
            public String encrypt(String value) {
                return value + "!";
            }

            @Override
            public String decrypt(String value) {
                return value;
            }
        }).run(mismatched -> assertThat(mismatched).getFailure()
                .hasRootCauseInstanceOf(IllegalArgumentException.class)
                .hasRootCauseMessage("Inconsistency in Encryption and Decryption Algorithms"));
    }

    @Test
    void writeStoresCiphertextAndLeavesTheCallerPlaintext() {
        Customer first = insert("first", A, null);
        // An empty phone is stored as the empty string, not encrypted.
        Customer blank = insert("blank", "", null);
        // The caller's object keeps its plaintext after insert, and again after updateById.
        assertThat(first.getPhone()).isEqualTo(A);
        assertThat(stored(first.getId())).containsEntry("NAME", "first").containsEntry("PHONE", encrypt.encrypt(A));
        assertThat(stored(blank.getId())).containsEntry("PHONE", "");

        first.setPhone(B);
        customerMapper.updateById(first);
        assertThat(first.getPhone()).isEqualTo(B);
        assertThat(stored(first.getId())).containsEntry("PHONE", encrypt.encrypt(B));

        // The phone taken from the update entity is encrypted before the row selected by the
        // wrapper is updated.
        customerMapper.update(new Customer(null, null, P, null), Wrappers.lambdaUpdate(Customer.class).eq(Customer::getName, "blank"));
        assertThat(stored(blank.getId())).containsEntry("PHONE", encrypt.encrypt(P));

        // A value that cannot be encrypted, here JSON cut short, stops the statement.
        assertThatThrownBy(() -> insert("broken", A, "{\"card\":")).isInstanceOf(MyBatisSystemException.class);
        // No row named "broken" exists, so the failed insert wrote nothing.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM customer WHERE name = 'broken'", Integer.class)).isZero();

        // PlainCustomer maps the same table but lacks @EncryptClass, so its @EncryptField phone is
        // stored as given.
        PlainCustomer plain = new PlainCustomer();
        plain.setPhone(A);
        plainCustomerMapper.insert(plain);
        assertThat(stored(plain.getId())).containsEntry("PHONE", A);
    }

    @Test
    void conditionsOnSensitiveColumnsAreEncrypted() {
        insert("a", A, null);
        insert("b", B, null);
        // P's row is plaintext, so encrypted conditions never match its phone.
        insertPlain("p", P, null);

        // The BETWEEN values on id come first; the conditions after them are still encrypted.
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class)
                .between(Customer::getId, 0L, Long.MAX_VALUE)
                .in(Customer::getPhone, A, B)
                .or(w -> w.eq(Customer::getPhone, A))))).containsExactly("a", "b");
        // Row a fails ne. Row b passes ne and the name-and-phone branch. Row p passes ne, since
        // its stored plaintext differs from A's ciphertext, and passes the name branch.
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class)
                .ne(Customer::getPhone, A)
                .and(w -> w.eq(Customer::getName, "b").eq(Customer::getPhone, B).or().eq(Customer::getName, "p"))))).containsExactly("b", "p");
        // IS NULL, a subquery and a list on another column take no number, none and one a value.
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class)
                .isNull(Customer::getInfo).inSql(Customer::getId, "SELECT id FROM customer").in(Customer::getName, "a", "b", "p")
                .in(Customer::getPhone, new HashSet<>(Arrays.asList(A, B)))))).containsExactly("a", "b");
        // An entity passed to QueryWrapper becomes conditions on its non-null fields, and its
        // phone must be encrypted to match row a.
        assertThat(names(customerMapper.selectList(new QueryWrapper<>(new Customer(null, null, A, null))))).containsExactly("a");
        // A condition that names the column as a string, with the entity class set on the wrapper,
        // is encrypted as well.
        assertThat(names(customerMapper.selectList(new QueryWrapper<Customer>().setEntityClass(Customer.class).eq("phone", B)))).containsExactly("b");
        // BETWEEN values stay as given: only the plaintext row falls in this range.
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class)
                .notBetween(Customer::getPhone, "13700000000", "13799999999")))).containsExactly("a", "b");
    }

    @Test
    void setValuesOnSensitiveColumnsAreEncrypted() {
        Customer a = insert("a", A, null);
        // Only the phone set value is encrypted; the name set value and the id condition are used
        // as given.
        customerMapper.update(null, Wrappers.lambdaUpdate(Customer.class)
                .set(Customer::getPhone, B).set(Customer::getName, "renamed").eq(Customer::getId, a.getId()));
        assertThat(stored(a.getId())).containsEntry("NAME", "renamed").containsEntry("PHONE", encrypt.encrypt(B));
    }

    @Test
    void readDecryptsWhatItCanAndKeepsTheRestAsStored() {
        // $.card is encrypted, and $.cvv, absent from this JSON, is skipped.
        Customer a = insert("a", A, "{\"card\":\"6222\"}");
        // This row has a plaintext phone but an encrypted card. Reading must decrypt the card and
        // keep the phone, whose decryption fails.
        Long p = insertPlain("p", P, "{\"card\":\"" + encrypt.encrypt("6233") + "\"}");

        assertThat(customerMapper.selectById(a.getId()).getPhone()).isEqualTo(A);
        assertThat(customerMapper.selectOne(Wrappers.lambdaQuery(Customer.class).eq(Customer::getPhone, A)).getInfo())
                .isEqualTo("{\"card\":\"6222\"}");
        // Customer equality comes from @Data, so each whole object is compared, id included.
        assertThat(customerMapper.selectList(null)).containsExactly(
                new Customer(a.getId(), "a", A, "{\"card\":\"6222\"}"),
                new Customer(p, "p", P, "{\"card\":\"6233\"}"));
        // Paged reads go through the same decryption.
        assertThat(customerMapper.selectPage(new Page<>(1, 10), null).getRecords())
                .extracting(Customer::getPhone).containsExactly(A, P);
    }

    @Test
    void mixedQueryModeAlsoMatchesPlaintextRows() {
        insert("a", A, null);
        insertPlain("p", P, null);

        // By default both values are encrypted, so in matches only a, and notIn matches only p's
        // plaintext phone.
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).in(Customer::getPhone, A, P)))).containsExactly("a");
        assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).notIn(Customer::getPhone, A, P)))).containsExactly("p");
        // The mode is changed on the shared properties bean directly and restored in finally,
        // because later tests use the same context.
        encryptConfigProperties.setMixedQueryMode(true);
        try {
            // Mixed mode also matches the values as given, so p's plaintext phone is found, and
            // notIn excludes both rows.
            assertThat(names(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).in(Customer::getPhone, A, P)))).containsExactly("a", "p");
            assertThat(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).notIn(Customer::getPhone, A, P))).isEmpty();
        } finally {
            encryptConfigProperties.setMixedQueryMode(false);
        }
    }

    /**
     * Writes the new value into the context's environment, then publishes a change event naming
     * the key so that listeners can rebind it; the test below relies on the mode changing through
     * this path.
     */
    private void refreshMixedQueryMode(boolean mixedQueryMode) {
        String key = "mybatis-plus.encrypt.mixed-query-mode";
        TestPropertyValues.of(key + "=" + mixedQueryMode).applyTo(context);
        context.publishEvent(new EnvironmentChangeEvent(context, Collections.singleton(key)));
    }

    @Test
    void refreshSwitchesTheModeWithoutARestart() {
        insert("a", A, null);
        insertPlain("p", P, null);

        refreshMixedQueryMode(true);
        try {
            // Two rows come back: the refreshed mode matches p's plaintext phone as well.
            assertThat(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).in(Customer::getPhone, A, P))).hasSize(2);
        } finally {
            refreshMixedQueryMode(false);
        }
        // Back in the default mode, only the encrypted row matches.
        assertThat(customerMapper.selectList(Wrappers.lambdaQuery(Customer.class).in(Customer::getPhone, A, P))).hasSize(1);
    }

    @Test
    void jsonPathsConvertOnlyTheStringsThere() {
        String info = "{\"card\":\"6222\",\"bank\":\"ICBC\",\"limit\":5}";
        Customer a = insert("a", A, info);

        assertThat(a.getInfo()).isEqualTo(info);
        // Only the string at $.card changes; the bank string and the number 5 are written back as
        // they were, in the same order.
        assertThat(stored(a.getId())).containsEntry("INFO", "{\"card\":\"" + encrypt.encrypt("6222") + "\",\"bank\":\"ICBC\",\"limit\":5}");
        // Decrypting the path restores the exact original text.
        assertThat(customerMapper.selectById(a.getId()).getInfo()).isEqualTo(info);
    }

    @Test
    void cleanEncryptsPlaintextRowsOnce() throws Exception {
        // A plaintext row, with a plaintext card in its JSON.
        Long p = insertPlain("p", P, "{\"card\":\"6233\"}");
        // A null phone and an empty info, which the clean must leave as they are.
        Long empty = insertPlain("empty", null, "");
        Customer a = insert("a", A, null);
        TableInfo<Customer> tableInfo = new TableInfo<>(CustomerMapper.class, Customer.class, Customer::getPhone, Customer::getInfo);
        List<Map<String, Object>> before = jdbc.queryForList("SELECT * FROM customer ORDER BY id");

        // Each invalid TableInfo fails before touching data: a mapper with no bean, an entity
        // without @EncryptClass, a column without @EncryptField, and no columns at all.
        assertThatThrownBy(() -> CleanTableUtil.clean(new TableInfo<>(UnregisteredMapper.class, Customer.class, Customer::getPhone)))
                .hasMessageContaining("bean not found");
        assertThatThrownBy(() -> CleanTableUtil.clean(new TableInfo<>(PlainCustomerMapper.class, PlainCustomer.class, PlainCustomer::getPhone)))
                .hasMessageContaining("is not @EncryptClass annotation");
        assertThatThrownBy(() -> CleanTableUtil.clean(new TableInfo<>(CustomerMapper.class, Customer.class, Customer::getName)))
                .hasMessageContaining("is not @EncryptField annotation");
        assertThatThrownBy(() -> CleanTableUtil.clean(new TableInfo<>(CustomerMapper.class, Customer.class)))
                .hasMessageContaining("sensitiveColumns must not be null or empty");
        CleanTableUtil.clean(Collections.emptyList());
        // Neither the failed calls nor the empty list changed any row.
        assertThat(jdbc.queryForList("SELECT * FROM customer ORDER BY id")).isEqualTo(before);

        CleanTableUtil.clean(tableInfo);
        assertThat(stored(p)).containsEntry("PHONE", encrypt.encrypt(P))
                .containsEntry("INFO", "{\"card\":\"" + encrypt.encrypt("6233") + "\"}");
        assertThat(stored(empty)).containsEntry("PHONE", null).containsEntry("INFO", "");
        // Row a already held ciphertext and is not encrypted a second time.
        assertThat(stored(a.getId())).containsEntry("PHONE", encrypt.encrypt(A));

        List<Map<String, Object>> cleaned = jdbc.queryForList("SELECT * FROM customer ORDER BY id");
        // A second clean, now told the primary column, must leave every row exactly as the first
        // clean did.
        tableInfo.setPrimaryColumn(Customer::getId);
        CleanTableUtil.clean(Collections.singletonList(tableInfo));
        assertThat(jdbc.queryForList("SELECT * FROM customer ORDER BY id")).isEqualTo(cleaned);

        // With this index the database reads a page in phone order, here the reverse of key order.
        jdbc.execute("CREATE INDEX customer_phone ON customer (phone, info)");
        try {
            // Adds 200 more plaintext phones, from "2000" for i = 0 down to "1801" for i = 199, so
            // that phone order runs opposite to id order.
            jdbc.batchUpdate("INSERT INTO customer (name, phone) VALUES ('row', ?)",
                    IntStream.range(0, 200).mapToObj(i -> new Object[]{String.valueOf(2000 - i)}).collect(Collectors.toList()));
            CleanTableUtil.clean(tableInfo);
            // Every phone now starts with "enc:", so no row was skipped while reading in index
            // order.
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM customer WHERE phone NOT LIKE 'enc:%'", Integer.class)).isZero();
        } finally {
            // The index is dropped in finally so that it does not outlive this test in the shared
            // database.
            jdbc.execute("DROP INDEX customer_phone");
        }
    }
}
