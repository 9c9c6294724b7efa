/*
 * Declares one method, chain(), that returns a Chainable so calls can be strung together.
 */
package app.chain;

public interface Chainable {
    Chainable chain();
}
