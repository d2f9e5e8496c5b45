/*
 * An empty public class that declares no fields or methods.
 */
package de.galvirix.tvproapp.tvpro;

public class DataBindingTriggerClass {
}
