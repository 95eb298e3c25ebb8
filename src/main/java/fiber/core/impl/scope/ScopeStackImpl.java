package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.FunctionScope;
import fiber.core.api.scope.GlobalScope;
import fiber.core.api.scope.Scope;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.scope.StyleValidationScope;
import fiber.core.api.scope.TypeScope;
import fiber.core.api.scope.ViewScope;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

import org.apache.commons.collections15.ArrayStack;

/**
 * A class that implements a stack of scopes.
 */
public class ScopeStackImpl implements ScopeStack {

    // the scopes, with the base scope at the bottom
    private final ArrayStack<Scope> scopeStack;

    // Set the given scope as base scope.
    public ScopeStackImpl(Scope baseScope) {
        this.scopeStack = new ArrayStack<>();
        // The base scope goes through pushScope. On an empty stack a blocking base scope has
        // nothing to take.
        this.pushScope(baseScope);
    }

    // Pushes the given scope onto the resolving stack.
    @Override
    public void pushScope(Scope scope) {

        // if we push a scope that is blocking, we move all scopes down to the global scope into it
        if (scope.isBlockingScope()) {
            // A blocking scope takes every scope above the nearest GlobalScope, topmost first.
            // Example: [global, type A, function F] plus blocking S gives [global, S], with S
            // holding F then A. With no GlobalScope, the whole stack is taken.
            while (this.scopeStack.size() > 0 && !(this.scopeStack.peek() instanceof GlobalScope))
                scope.pushBlockedScope(this.scopeStack.pop());
        }

        // we push the scope on the stack regardless of whether it's blocking or not
        this.scopeStack.push(scope);
    }

    // Pops the current stack top scope off the resolving stack.
    @Override
    public Scope popScope() {

        // get and remove the stack top
        Scope poppedScope = this.scopeStack.pop();

        // if the scope we pop is blocking, add all the scopes that have been blocked
        // by this scope back to the stack
        if (poppedScope.isBlockingScope()) {
            // Blocked scopes come back in reverse order of removal: A, then F. This restores
            // [global, A, F].
            while (poppedScope.hasBlockedScopes())
                this.scopeStack.push(poppedScope.popBlockedScope());
        }

        // return the popped scope
        return poppedScope;
    }

    @Override
    public Iterable<Scope> getScopes() {
        // This is the live stack, not a copy. Iteration runs from the base upward.
        return this.scopeStack;
    }

    // Get an term denoting the given identifier in the ambient scope.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {

        // lookup the value with the given name on the scope stack
        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            // The search runs from top to base, and the first non-null term wins, so inner scopes
            // shadow outer ones.
            Term term = this.scopeStack.get(i).resolveValueName(factory, location, name);
            if (term != null)
                return term;
        }

        // no term found for given name
        return null;
    }

    // Get the type denoted by the given name.
    @Override
    public Type resolveTypeName(String name) {

        // find the type with the given name on the scope stack
        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            // Top-down search, as with value names.
            Type type = this.scopeStack.get(i).resolveTypeName(name);
            if (type != null)
                return type;
        }

        // no type found for given name
        return null;
    }

    // Get the service denoted by the given name.
    @Override
    public Service resolveServiceName(String name) {

        // find the service with the given name on the scope stack
        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            // Top-down search, as with value names.
            Service service = this.scopeStack.get(i).resolveServiceName(name);
            if (service != null)
                return service;
        }

        // no service found for given name
        return null;
    }

    // retrieves the type that, in the current scope context, "this" refers to
    @Override
    public Type getAmbientType() {

        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            Scope scope = this.scopeStack.get(i);
            // ViewScopeImpl is also a TypeScope, so a view on top counts as the ambient type.
            if (scope instanceof TypeScope)
                return ((TypeScope)scope).getType();
        }

        // no parent type scope has been found
        return null;
    }

    // retrieves the topmost view scope
    @Override
    public ViewScope getAmbientViewScope() {

        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            Scope scope = this.scopeStack.get(i);
            if (scope instanceof ViewScope)
                return (ViewScope)scope;
        }

        // no view scope has been found
        return null;
    }

    // retrieves the signature of the topmost function scope
    @Override
    public FunctionType getAmbientFunctionSignature() {

        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            Scope scope = this.scopeStack.get(i);
            if (scope instanceof FunctionScope)
                return ((FunctionScope)scope).getFunctionSignature();
        }

        // no function scope has been found
        return null;
    }

    @Override
    public boolean isBlockingScope() {
        // The stack itself never blocks, so its blocked-scope methods do nothing.
        return false;
    }

    // retrieves the property of the topmost style validation scope
    @Override
    public Property getAmbientStyleValidationProperty() {

        for (int i = this.scopeStack.size() -1; i >= 0; i--) {
            Scope scope = this.scopeStack.get(i);
            if (scope instanceof StyleValidationScope)
                return ((StyleValidationScope)scope).getProperty();
        }

        // no style validation scope has been found
        return null;
    }

    @Override
    public Scope popBlockedScope() {
        return null;
    }

    @Override
    public void pushBlockedScope(Scope blockedScope) {
    }

    @Override
    public boolean hasBlockedScopes() {
        return false;
    }
}
