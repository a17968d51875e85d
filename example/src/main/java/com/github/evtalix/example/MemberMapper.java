/*
 * Plain MyBatis-Plus mapper for Member, picked up by the application's mapper scan.
 */
package com.github.evtalix.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface MemberMapper extends BaseMapper<Member> {
}
