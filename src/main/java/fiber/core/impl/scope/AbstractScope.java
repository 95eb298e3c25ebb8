/*
 * Base scope that resolves no value, type or service name and is not blocking, so subclasses
 * override only the lookups they support. A scope stack fills its blocked-scope stack when a
 * blocking subclass is pushed and drains it when that scope is popped.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.Scope;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

import org.apache.commons.collections15.ArrayStack;

public class AbstractScope implements Scope {

    /**
     * LIFO order restores the original stack: with [G, A, B], pushing blocking S moves B then A
     * in, and popping S yields A then B, rebuilding [G, A, B].
     */
    private final ArrayStack<Scope> blockedScopes = new ArrayStack<>();

    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {
        return null;
    }

    @Override
    public Type resolveTypeName(String name) {
        return null;
    }

    @Override
    public Service resolveServiceName(String name) {
        return null;
    }

    @Override
    public boolean isBlockingScope() {
        return false;
    }

    @Override
    public void pushBlockedScope(Scope blockedScope) {
        this.blockedScopes.push(blockedScope);
    }

    @Override
    public Scope popBlockedScope() {
        return this.blockedScopes.pop();
    }

    @Override
    public boolean hasBlockedScopes() {
        return this.blockedScopes.size() > 0;
    }
}
