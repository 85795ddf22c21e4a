package io.v.nutz.zgfw.model.condolence;

import org.nutz.dao.entity.annotation.*;

/**
 * A line of goods given with a condolence.
 */
@Table("goods")
public class Goods {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** condolence.id */
    private String reid;
    private String name;
    private Integer num;
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double price;
}
