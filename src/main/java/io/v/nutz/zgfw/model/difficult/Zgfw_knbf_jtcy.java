package io.v.nutz.zgfw.model.difficult;

import org.nutz.dao.entity.annotation.*;

/**
 * A family member named in a difficulty aid application.
 */
@Table("zgfw_knbf_jtcy")
public class Zgfw_knbf_jtcy {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** zgfw_knbf.id */
    private String sqid;
    private String name;
    private String relation;
    private String age;
    private String work;
    private String income;
}
