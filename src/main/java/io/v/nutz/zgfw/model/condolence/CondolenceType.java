package io.v.nutz.zgfw.model.condolence;

import org.nutz.dao.entity.annotation.*;

/**
 * Entity for one condolence type; CondolenceService.findOne joins it on Condolence.type to show
 * the type's name and code.
 */
@Table("condolence_type")
public class CondolenceType {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String name;
    private String code;
    private Integer location;

    public String getId() { return id; }
    public String getCode() { return code; }
}
