/*
 * Implements the task interface with direct Dao calls: insert for push, and update and delete
 * matched on the taskId key.
 */
package io.v.nutz.todoTask;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/** 待办存到本库的 todo_task 表 */
@IocBean(name = "todoTaskInterface")
public class TodoTaskDaoImpl implements TodoTaskInterface {
    @Inject
    private Dao dao;

    @Override
    public void pushTask(TodoTask task) {
        dao.insert(task);
    }

    @Override
    public void updateTask(TodoTask task) {
        dao.update(task);
    }

    @Override
    public void deleteTask(TodoTask task) {
        dao.delete(task);
    }
}
