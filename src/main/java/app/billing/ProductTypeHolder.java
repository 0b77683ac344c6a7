/*
 * Empty abstract type; SubscriptionParams takes it as a constructor parameter that it ignores.
 */
package app.billing;

public abstract class ProductTypeHolder {
}
