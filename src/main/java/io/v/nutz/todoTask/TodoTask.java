package io.v.nutz.todoTask;

import org.nutz.dao.entity.annotation.*;

import java.util.List;

/** 工作台待办 */
@Table("todo_task")
public class TodoTask {
    /**
     * No generator is declared, so taskId must be set before insert; it is also the key for update
     * and delete.
     */
    @Name
    private String taskId;
    @ColDefine(width = 255)
    private String subject;
    private String initiatorId;
    @ColDefine(width = 255)
    private String pcViewUrl;
    @ColDefine(width = 255)
    private String h5ViewUrl;
    private String bizId;
    private String bizType;
    private String status;
    private String createTime;
    // 办结人的登录名
    private String processorId;
    /**
     * The list is saved as a MySQL JSON value, so this column needs a database that has that type.
     */
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Processor> processors;

    /**
     * Each JSON element carries only a processor id.
     */
    public static class Processor {
        private String processorId;

        public void setProcessorId(String processorId) { this.processorId = processorId; }
    }

    public void setTaskId(String taskId) { this.taskId = taskId; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setInitiatorId(String initiatorId) { this.initiatorId = initiatorId; }
    public void setPcViewUrl(String pcViewUrl) { this.pcViewUrl = pcViewUrl; }
    public void setH5ViewUrl(String h5ViewUrl) { this.h5ViewUrl = h5ViewUrl; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    public void setStatus(String status) { this.status = status; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }
    public void setProcessors(List<Processor> processors) { this.processors = processors; }
}
