/*
 * Entity for one item of goods in a condolence application; reid links it to the application, and
 * it is inserted together with it.
 */
package io.v.nutz.zgfw.model.condolence;

import org.nutz.dao.entity.annotation.*;

/** 慰问物品 */
@Table("goods")
public class Goods {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 所属慰问申请 id
    private String reid;
    private String name;
    private Integer num;
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double price;
}
