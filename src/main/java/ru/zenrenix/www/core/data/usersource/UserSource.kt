package ru.zenrenix.www.core.data.usersource

import ru.zenrenix.www.misc.DriverInfo

/**
 * The logged-in driver, whose chat is stored.
 */
class UserSource {

    class User(val id: Int)

    /**
     * Read anew on each access, so it follows a change of driver.
     */
    val user: User
        get() = User(DriverInfo.driverId)
}
