/*
 * Entity for the member table: the phone is encrypted as a whole, and of the JSON profile only the
 * card string is encrypted.
 */
package com.github.evtalix.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptClass;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EncryptClass
public class Member {
    /**
     * The database generates the id, and it is filled back into the object after insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    @EncryptField
    private String phone;
    /**
     * JSON; only its card is encrypted.
     */
    @EncryptField(jsonPaths = "$.card")
    private String profile;
}
