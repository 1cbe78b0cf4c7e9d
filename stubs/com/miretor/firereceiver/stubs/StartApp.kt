// Stand-in for the TV's launcher: the README's start command.
package com.miretor.firereceiver.stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app on Host, from MainActivity, through the remote-control steps given in
 * -Dsteps (see Host.step), printing the screen after each. Its name keeps `mvn test` from
 * running it; the README's start command names it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val host = Host().launch()
        print(host.screen())
        System.getProperty("steps", "").split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach {
            println("> $it")
            host.step(it)
            print(host.screen())
        }
        host.stopServices()
    }
}
