package com.zalsavan.coordination;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue thread-safe de tâches avec priorité.
 * Les tâches sont triées par priorité décroissante, puis par date de création.
 */
public class TaskQueue {
    private static final Logger logger = LoggerFactory.getLogger(TaskQueue.class);
    
    private final BlockingQueue<Task> queue;
    private final String name;
    
    public TaskQueue(String name) {
        this.name = name;
        this.queue = new PriorityBlockingQueue<>(
            100, 
            Comparator.comparingInt(Task::getPriority).reversed()
                    .thenComparing(Task::getCreatedAt)
        );
    }
    
    /**
     * Ajoute une tâche à la queue.
     */
    public void enqueue(Task task) {
        queue.offer(task);
        logger.debug("Task enqueued: {} (queue size: {})", task, queue.size());
    }
    
    /**
     * Retire une tâche de la queue.
     * Bloque jusqu'à ce qu'une tâche soit disponible.
     */
    public Task dequeue() throws InterruptedException {
        Task task = queue.take();
        logger.debug("Task dequeued: {} (queue size: {})", task, queue.size());
        return task;
    }
    
    /**
     * Retire une tâche avec timeout.
     */
    public Task dequeue(long timeout, TimeUnit unit) throws InterruptedException {
        Task task = queue.poll(timeout, unit);
        if (task != null) {
            logger.debug("Task dequeued: {} (queue size: {})", task, queue.size());
        }
        return task;
    }
    
    /**
     * Retourne la taille de la queue.
     */
    public int size() {
        return queue.size();
    }
    
    /**
     * Vérifie si la queue est vide.
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }
    
    /**
     * Vide la queue.
     */
    public void clear() {
        int size = queue.size();
        queue.clear();
        logger.info("TaskQueue '{}' cleared ({} tasks removed)", name, size);
    }
    
    /**
     * Retourne le nom de la queue.
     */
    public String getName() {
        return name;
    }
    
    @Override
    public String toString() {
        return "TaskQueue{name='" + name + "', size=" + queue.size() + "}";
    }
}
