package io.v.nutz.todoTask;

/**
 * The work bench's to-dos: pushed to their processors, completed, removed.
 */
public interface TodoTaskInterface {

    /**
     * @return the id of a new to-do of this program
     */
    static String createTaskId(String id) {
        return "zgfw-" + id;
    }

    void pushTask(TodoTask task);

    void updateTask(TodoTask task);

    void deleteTask(TodoTask task);
}
