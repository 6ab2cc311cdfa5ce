package com.gallavio.client.controller;

import com.gallavio.client.engine.AddToLabelTask;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.concurrent.TaskType;

import java.util.Vector;

/**
 * Adds items to a label (possibly a new one, whose id is -1): the items that are only on the
 * device are uploaded first, then an AddToLabelTask adds them all to the label.
 */
public class UploadAndAddToLabelTrigger extends UploadAndNotifyTrigger {

    public UploadAndAddToLabelTrigger(Controller controller) {
        super(controller);
    }

    /**
     * itemsIds and label are captured as references and used only when commit runs, after the
     * uploads.
     */
    public void start(final Vector<Long> itemsIds, final Label label, SourcePlugin sourcePlugin) {
        start(new ActionToPerformAfterUpload(sourcePlugin, itemsIds) {
            protected void commit() {
                // The task is built and scheduled on the network executor only at commit, with the
                // add-to-label priority and task type.
                AddToLabelTask task = new AddToLabelTask(itemsIds, label, sourcePlugin, controller);
                networkTaskExecutor.scheduleTaskWithPriority(task,
                        TasksPriorities.ADD_TO_LABEL_PRIORITY, TaskType.TYPE_ADD_TO_LABEL);
            }
        });
    }
}
