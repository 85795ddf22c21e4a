package io.v.nutz.todoTask;

import org.nutz.dao.entity.annotation.*;

import java.util.List;

/**
 * A to-do on the work bench of its processors.
 */
@Table("todo_task")
public class TodoTask {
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
    /** loginname of the processor who completed it */
    private String processorId;
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Processor> processors;

    public static class Processor {
        private String processorId;

        public String getProcessorId() { return processorId; }
        public void setProcessorId(String processorId) { this.processorId = processorId; }
    }

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setInitiatorId(String initiatorId) { this.initiatorId = initiatorId; }
    public void setPcViewUrl(String pcViewUrl) { this.pcViewUrl = pcViewUrl; }
    public void setH5ViewUrl(String h5ViewUrl) { this.h5ViewUrl = h5ViewUrl; }
    public String getBizId() { return bizId; }
    public void setBizId(String bizId) { this.bizId = bizId; }
    public String getBizType() { return bizType; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public String getProcessorId() { return processorId; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }
    public List<Processor> getProcessors() { return processors; }
    public void setProcessors(List<Processor> processors) { this.processors = processors; }
}
