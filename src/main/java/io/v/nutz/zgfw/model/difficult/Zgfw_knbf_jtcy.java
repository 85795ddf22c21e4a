/*
 * Entity for one family member in a hardship application; sqid links it to Zgfw_knbf.id, and every
 * detail is stored as text.
 */
package io.v.nutz.zgfw.model.difficult;

import org.nutz.dao.entity.annotation.*;

/** 困难帮扶申请的家庭成员 */
@Table("zgfw_knbf_jtcy")
public class Zgfw_knbf_jtcy {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 所属申请 id
    private String sqid;
    private String name;
    private String relation;
    private String age;
    private String work;
    private String income;
}
