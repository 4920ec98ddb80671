package com.zalsavan.roles;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A role an agent plays: an identity and the actions it can run.
 *
 * <p>User roles subclass it, register their actions with {@link #action} and
 * may carry {@link com.zalsavan.annotations.RoleSpec}.
 */
public class Role {

    private final Identity identity;
    private final Map<String, Action> actions = new LinkedHashMap<>();

    public Role(String name, String domain) {
        this.identity = new Identity(name, domain);
    }

    /**
     * Registers an action of this role.
     *
     * @return this role
     */
    public Role action(String name, Function<Map<String, Object>, Object> handler) {
        actions.put(name, new Action(name, handler));
        return this;
    }

    public String getName() {
        return identity.name();
    }

    public Identity getIdentity() {
        return identity;
    }

    public Collection<Action> getActions() {
        return Collections.unmodifiableCollection(actions.values());
    }

    /**
     * @return the named action, or null if the role has none of that name
     */
    public Action getAction(String name) {
        return actions.get(name);
    }

    /**
     * Who the role is: its name and the domain it works in (may be null).
     */
    public record Identity(String name, String domain) {

        public String getName() {
            return name;
        }

        public String getDomain() {
            return domain;
        }
    }

    /**
     * An action of a role, run with a parameter map.
     */
    public record Action(String name, Function<Map<String, Object>, Object> handler) {

        public String getName() {
            return name;
        }

        public Object execute(Map<String, Object> params) {
            return handler.apply(params == null ? Map.of() : params);
        }
    }
}
