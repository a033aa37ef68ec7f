package com.apptimize;

import java.util.Stack;

/**
 * Keeps a stack of states. Pushing a node of the registered value type pushes the state computed for it;
 * other nodes leave the stack unchanged.
 *
 * @param <V> type of node this stack reacts to
 * @param <S> type of state kept on the stack
 */
public abstract class StateStack<V, S> {
    public static boolean enabled;
    /**
     * Type of node this stack reacts to.
     */
    private Class<V> valueType;

    /**
     * The computed states; the bottom entry is the initial state given to the constructor.
     */
    private Stack<S> stack = new Stack<S>();

    /**
     * Creates a stack holding the given initial state.
     */
    public StateStack(Class<V> valueType, S identity) {
        this.valueType = valueType;
        this.stack.push(identity);
    }

    /**
     * Computes the state to push for the given value.
     */
    protected abstract S transform(V value);

    /**
     * Pushes the state computed for the given node if it is of the value type.
     */
    public void push(Node value) {
        if (valueType.isInstance(value)) {
            stack.push(transform(valueType.cast(value)));
        }
    }

    /**
     * Gets the current state of the stack.
     */
    public S current() {
        return stack.peek();
    }

    /**
     * Pops a state off the stack if the given node is of the value type.
     */
    public void pop(Node node) {
        if (valueType.isInstance(node)) {
            stack.pop();
        }
    }
}
