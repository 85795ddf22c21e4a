/*
 * Entity for an uploaded attachment. filename and filepath match the fields SysFileController
 * returns, reid ties the file to its owner, and Vi.deleteSysFiles removes both the FTP file and
 * this row.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.*;

import java.io.Serializable;

@Table("sys_file")
public class Sys_file implements Serializable {
    /**
     * Filled from uuid() before insert when it is unset.
     */
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    // 附件所属记录的 id
    private String reid;
    private String filename;
    @ColDefine(width = 255)
    private String filepath;
    private String bz;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setReid(String reid) { this.reid = reid; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getFilepath() { return filepath; }
    public void setFilepath(String filepath) { this.filepath = filepath; }
}
