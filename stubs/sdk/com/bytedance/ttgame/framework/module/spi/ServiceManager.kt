// Stand-in for the host SDK's service registry, which no registry serves: it finds a service's
// implementation through java.util.ServiceLoader and the META-INF/services files.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

object ServiceManager {
    fun get() = this

    fun <T> getService(service: Class<T>): T = ServiceLoader.load(service, service.classLoader).first()
}
