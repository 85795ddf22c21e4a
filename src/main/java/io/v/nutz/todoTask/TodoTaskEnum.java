/*
 * Holds the task status values ACTIVE and COMPLETE as a nested enum.
 */
package io.v.nutz.todoTask;

public class TodoTaskEnum {

    public enum TaskStatus {
        ACTIVE, COMPLETE
    }
}
