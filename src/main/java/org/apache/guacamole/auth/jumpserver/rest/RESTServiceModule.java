/*
 * Guice module that binds RESTService as a singleton, so one instance serves every request.
 */
package org.apache.guacamole.auth.jumpserver.rest;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Scopes;

public class RESTServiceModule implements Module {

    @Override
    public void configure(Binder binder) {
        binder.bind(RESTService.class).in(Scopes.SINGLETON);
    }

}
