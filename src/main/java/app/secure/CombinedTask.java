/*
 * Runs sub-tasks in list order and returns the first unsuccessful result, or the last result when
 * every sub-task succeeds.
 */
package app.secure;

import java.util.Iterator;
import java.util.List;

public class CombinedTask implements ApduExchanger {
    private final List<ApduExchanger> subTasks;

    public CombinedTask(List<ApduExchanger> subTasks) {
        // Rejecting an empty list means execute runs at least one sub-task instead of returning
        // the initial null.
        if (subTasks.isEmpty()) {
            throw new IllegalStateException("Combined task bust have at least one sub-task");
        }

        this.subTasks = subTasks;
    }

    @Override
    public TaskResult execute() {
        TaskResult result = null;
        Iterator<ApduExchanger> iterator = this.subTasks.iterator();

        while(iterator.hasNext()) {
            ApduExchanger subTask = iterator.next();
            result = subTask.execute();
            if (!result.isSuccessful()) {
                break;
            }
        }

        return result;
    }
}
