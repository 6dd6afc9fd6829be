/*
 * Empty abstract type that serves as the bound on OnProgressUpdateListener's type parameter.
 */
package com.lorvelix.network.box;

public abstract class Task {
}
