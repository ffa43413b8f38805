package com.ixnodor.agent.app.config;

/**
 * A source of the SDK's settings that fills ConfigModel.
 */
public interface IConfig {
    /**
     * What the result means, and how a null obj is taken, is left to the implementation.
     */
    boolean parse(Object obj);
}
