/*
 * Contract for sending to-do tasks elsewhere, plus a static helper that prefixes task ids.
 */
package io.v.nutz.todoTask;

/** 工作台待办：推送、办结、删除 */
public interface TodoTaskInterface {

    /**
     * Example: id "42" gives "zgfw-42"; a null id gives "zgfw-null" by string concatenation.
     */
    static String createTaskId(String id) {
        return "zgfw-" + id;
    }

    void pushTask(TodoTask task);

    void updateTask(TodoTask task);

    void deleteTask(TodoTask task);
}
