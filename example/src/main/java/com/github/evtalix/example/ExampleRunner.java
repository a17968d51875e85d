/*
 * Runs once at startup: it empties the member table, then walks six steps that insert, read,
 * query, update, add a row without the library and clean the table. After each step it prints what
 * the mapper returned next to the raw rows read with JdbcTemplate, so the plaintext the caller
 * sees can be compared with what is stored.
 */
package com.github.evtalix.example;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.evtalix.mybatisplus.encrypt.model.TableInfo;
import com.github.evtalix.mybatisplus.encrypt.util.CleanTableUtil;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Goes through the library's jobs once, printing what the mapper returns and what the table holds.
 */
@Component
@RequiredArgsConstructor
public class ExampleRunner implements CommandLineRunner {

    private static final String ALICE = "13800001111";
    private static final String BOB = "13900002222";
    private static final String CAROL = "13700003333";

    private final MemberMapper memberMapper;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Defaults to false when the property is absent; it is only printed, so the output shows which
     * mode the queries ran in.
     */
    @Value("${mybatis-plus.encrypt.mixed-query-mode:false}")
    private boolean mixedQueryMode;

    @Override
    public void run(String... args) throws Exception {
        System.out.println("mixed query mode: " + mixedQueryMode);
        // Clears rows from earlier runs so each printout shows only this run's data.
        jdbcTemplate.update("DELETE FROM member");

        Member alice = new Member(null, "Alice", ALICE, "{\"card\":\"6222020000001111\",\"level\":\"gold\"}");
        memberMapper.insert(alice);
        memberMapper.insert(new Member(null, "Bob", BOB, "{\"card\":\"6222020000002222\",\"level\":\"silver\"}"));
        // alice is printed after the insert, showing its phone and card as given, while the table
        // lines show what was stored.
        step("1. insert two members; the caller's object keeps its plaintext: " + alice);

        step("2. read them back: " + memberMapper.selectList(null));

        // Both conditions name the phone in plaintext; they match stored rows only because the
        // condition values are encrypted the same way as the column.
        step("3. query by phone: eq " + memberMapper.selectList(Wrappers.lambdaQuery(Member.class).eq(Member::getPhone, ALICE))
                + ", in " + memberMapper.selectList(Wrappers.lambdaQuery(Member.class).in(Member::getPhone, ALICE, BOB)));

        memberMapper.update(null, Wrappers.lambdaUpdate(Member.class).set(Member::getPhone, "13900009999").eq(Member::getName, "Bob"));
        step("4. set Bob's phone with an update wrapper: " + memberMapper.selectOne(Wrappers.lambdaQuery(Member.class).eq(Member::getName, "Bob")));

        jdbcTemplate.update("INSERT INTO member (name, phone, profile) VALUES (?, ?, ?)", "Carol", CAROL, "{\"card\":\"6222020000003333\",\"level\":\"gold\"}");
        // This row's phone is stored unencrypted, so whether the in condition returns it depends
        // on the mixed query mode printed first.
        step("5. a plaintext row written without the library; in on Alice's and Carol's phones finds "
                + memberMapper.selectList(Wrappers.lambdaQuery(Member.class).in(Member::getPhone, ALICE, CAROL)));

        // Names the mapper, the entity and both sensitive columns, so the clean covers the
        // plaintext row that JdbcTemplate wrote.
        CleanTableUtil.clean(new TableInfo<>(MemberMapper.class, Member.class, Member::getPhone, Member::getProfile));
        step("6. clean the table; in on Alice's and Carol's phones now finds "
                + memberMapper.selectList(Wrappers.lambdaQuery(Member.class).in(Member::getPhone, ALICE, CAROL)));
    }

    /**
     * Rows are read ordered by id, so the printout follows insertion order.
     */
    private void step(String mapperSays) {
        System.out.println();
        System.out.println(mapperSays);
        System.out.println("   the table holds:");
        jdbcTemplate.queryForList("SELECT id, name, phone, profile FROM member ORDER BY id")
                .forEach(row -> System.out.println("   " + row));
    }
}
