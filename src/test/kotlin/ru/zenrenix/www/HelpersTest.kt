/*
 * Checks the string helpers on sample inputs. It also checks that safeNavigate follows an action
 * only from the destination that owns it, using a bare navigator so no fragments are needed.
 */
package ru.zenrenix.www

import android.os.Bundle
import androidx.navigation.NavAction
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.zenrenix.www.core.presentation.extensions.safeNavigate
import ru.zenrenix.www.core.presentation.extensions.stringAsFloatRange
import ru.zenrenix.www.core.presentation.extensions.trimDot
import ru.zenrenix.www.core.presentation.extensions.trimToFloatFrac
import ru.zenrenix.www.core.presentation.extensions.trimZero

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    /**
     * NavigatorProvider registers a navigator under the name in this annotation, and the test's
     * destinations are created from it.
     */
    @Navigator.Name("screen")
    class ScreenNavigator : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
        /**
         * Returning the destination tells the controller the move happened, so its current
         * destination becomes the target.
         */
        override fun navigate(destination: NavDestination, args: Bundle?, navOptions: NavOptions?, navigatorExtras: Extras?) = destination
        override fun popBackStack() = true
    }

    @Test
    fun stringRules() {
        assertEquals("3.14", "3.14159".trimToFloatFrac(2))
        assertEquals("100", "100".trimToFloatFrac(2))
        // 5 is above the range 1 to 3, so it is clamped to the upper bound and written as a float.
        assertEquals("3.0", "5".stringAsFloatRange(1f, 3f))
        // Text that is not a number comes back unchanged.
        assertEquals("abc", "abc".stringAsFloatRange(0f, 0f))
        assertEquals("1.5", "1.500".trimZero())
        assertEquals("", "000".trimZero())
        assertEquals("12", "12.".trimDot())
    }

    @Test
    fun safeNavigateFollowsOnlyTheCurrentDestinationsActions() {
        val controller = NavController(RuntimeEnvironment.getApplication())
        val screens = ScreenNavigator().also { controller.navigatorProvider.addNavigator(it) }
        val first = screens.createDestination().apply { id = 10; putAction(100, NavAction(20)) }
        val second = screens.createDestination().apply { id = 20 }
        controller.graph = NavGraph(controller.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(first)
            addDestination(second)
            startDestination = 10
        }
        controller.safeNavigate(100)
        assertEquals(20, controller.currentDestination!!.id)
        // Destination 20 has no action 100. A plain navigate would throw here, so this call must
        // leave the controller on 20.
        controller.safeNavigate(100)
        assertEquals(20, controller.currentDestination!!.id)
    }
}
