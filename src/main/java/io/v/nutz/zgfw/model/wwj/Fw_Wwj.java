package io.v.nutz.zgfw.model.wwj;

import org.nutz.dao.entity.annotation.*;

/**
 * A condolence money application.
 */
@Table("fw_wwj")
public class Fw_Wwj {
    @Name
    private String id;
    private String sqr;
    private String sqsj;
    /** 1 waits for the department union, 2 for the school union, 3 rejected there, 4 decided by the school union */
    private Integer status;
    /** the user being comforted */
    private String wwuserid;
    @ColDefine(width = 500)
    private String wwyy;
    @ColDefine(type = ColType.FLOAT, width = 12, precision = 2)
    private Double wwje;
    @ColDefine(type = ColType.TEXT)
    private String sqrqz;
    @ColDefine(type = ColType.TEXT)
    private String fghqz;
    @ColDefine(type = ColType.TEXT)
    private String xghqz;
    private String fghshrname;
    private String fghshsj;
    private String xghshrname;
    private String xghshsj;

    public void setId(String id) { this.id = id; }
    public void setSqr(String sqr) { this.sqr = sqr; }
    public void setSqsj(String sqsj) { this.sqsj = sqsj; }
    public void setStatus(int status) { this.status = status; }
    public void setFghshrname(String fghshrname) { this.fghshrname = fghshrname; }
    public void setFghshsj(String fghshsj) { this.fghshsj = fghshsj; }
    public void setXghshrname(String xghshrname) { this.xghshrname = xghshrname; }
    public void setXghshsj(String xghshsj) { this.xghshsj = xghshsj; }
}
