// Stand-in for the SDK environment and its analytics (app log) service: no analytics are sent.
package com.pandora.common.env.config;

/**
 * The settings the SDK environment starts with.
 */
public class Config {
}
