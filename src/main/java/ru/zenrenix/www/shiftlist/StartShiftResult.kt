package ru.zenrenix.www.shiftlist

/**
 * Result codes for a start-shift request; code is the numeric value from the server.
 */
enum class StartShiftResult(val code: Int) {

    /**
     * Всё ок
     */
    Success(0),

    /**
     * Неизвестная ошибка
     */
    Unknown(1),

    /**
     * Водитель не найден
     */
    DriverNotFound(2),

    /**
     * Водитель уволен
     */
    DriverIsFired(3),

    /**
     * Водитель заблокирован
     */
    DriverIsBlocked(4),

    /**
     * Машина не найдена
     */
    CarNotFound(5),

    /**
     * Машина удалена
     */
    CarIsDeleted(6),

    /**
     * Машина заблокирована
     */
    CarIsBlocked(7),

    /**
     * Экипаж не найден
     */
    CrewNotFound(8),

    /**
     * Экипаж не в сети
     */
    CrewOffline(9),

    /**
     * На водительском удостоверении вышел срок действия
     */
    DriverLicenseIsExpired(10),

    /**
     * Недостаточный баланс водителя
     */
    DriverIsLowBalance(11),

    /**
     * Смена не найдена
     */
    ShiftNotFound(12),

    /**
     * Смена не рабочее время
     */
    ShiftIsNotWorkedTime(13),

    /**
     * Не указаны координаты телефона
     */
    DriverHasNoCoords(14),

    /**
     * Достигнут максимум экипажей
     */
    ToMuchCrews(15),

    /**
     * Водитель удалён
     */
    DriverIsDeleted(16),

    /**
     * Экипаж уже существует
     */
    CrewIsAlreadyExist(17),

    /**
     * Бригадиры не совпадают
     */
    BrigadiersNotSame(18),

    /**
     * Бригадир уволен
     */
    BrigadierIsFired(19),

    /**
     * Достигнуто максимальное количество смен
     */
    ToMuchShift(20),

    /**
     * Коды экипажей совпадают
     */
    CrewCodeSame(21),

    /**
     * Фиксированная смена не найдена
     */
    FixedShiftNotFound(22),

    /**
     * Автомобиль недоступен
     */
    CarIsNotAccessed(23),

    /**
     * Водитель недоступен
     */
    DriverHasNotAccessed(24),

    /**
     * Экипаж уже рабочий (онлайн)
     */
    CrewIsAlreadyOnline(25),

    /**
     * Водитель временно заблокирован
     */
    DriverIsBlockedTemporarily(26),

    /**
     * Недостаточно прав для начала смены
     */
    DriverHasNoRights(27);

    companion object {

        /**
         * Unlisted codes, such as 99 or negative ones, map to Unknown rather than throwing.
         */
        fun valueOf(code: Int) = values().firstOrNull { it.code == code } ?: Unknown

        /**
         * True only for code 14.
         */
        fun isNoCoordsResult(code: Int): Boolean = valueOf(code) == DriverHasNoCoords

        fun isSuccesStartShift(code: Int): Boolean = valueOf(code) == Success

        /**
         * True only for code 22, a fixed shift not found.
         */
        fun isErrorStartFixedShift(code: Int): Boolean = valueOf(code) == FixedShiftNotFound

        /**
         * Works on the raw number, so any positive code, listed or not, counts as an error, while
         * negative codes do not, although valueOf maps them to Unknown.
         */
        fun isErrorStartShift(code: Int) = code > 0
    }
}
