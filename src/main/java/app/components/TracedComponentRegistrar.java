/*
 * Wraps every component from a Firebase component registrar so that creating a named component is
 * bracketed by ComponentTrace push and pop calls. Unnamed components pass through unchanged, and
 * the returned list keeps the registrar's order.
 */
package app.components;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

    @Override
    public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
        List<Component<?>> components = new ArrayList<>();

        for (Component<?> component : registrar.getComponents()) {
            String name = component.getName();
            // Named components get a factory that records a trace entry around creation
            if (name != null) {
                @SuppressWarnings("unchecked")
                Component<Object> original = (Component<Object>) component;
                // The new factory delegates to the original factory. pop sits in finally, so each
                // push is matched by a pop even when creation throws.
                component = original.withFactory(container -> {
                    try {
                        ComponentTrace.push(name);
                        return original.getFactory().create(container);
                    } finally {
                        ComponentTrace.pop();
                    }
                });
            }
            components.add(component);
        }

        return components;
    }
}
