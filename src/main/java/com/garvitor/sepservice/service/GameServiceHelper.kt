/*
 * Manages a fixed pool of five game process slots, numbered 1 to 5, each run as its own app
 * process whose name ends in ":hiyoGame" plus the slot number. A shared atomic launch id is mapped
 * round-robin onto a slot. A set of occupied slots decides whether that slot can be handed out,
 * and it is pruned by matching slot numbers against the process names the ActivityManager reports
 * as running. Slots are reserved through getNewService or startNewService and released by
 * stopService, which sends a force-stop broadcast to the slot's awake receiver. Processes are
 * pre-warmed by broadcasting to the receivers of the slots the next launches will use.
 */
package com.garvitor.sepservice.service

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.garvitor.gamebase.GameBaseThreadHandler
import com.garvitor.gamebase.log.Log
import com.garvitor.sepservice.awake.AwakeReceiver1
import com.garvitor.sepservice.awake.AwakeReceiver2
import com.garvitor.sepservice.awake.AwakeReceiver3
import com.garvitor.sepservice.awake.AwakeReceiver4
import com.garvitor.sepservice.awake.AwakeReceiver5
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object GameServiceHelper {

    private const val TAG = "GameServiceManager"

    /**
     * The slot count matches the five AwakeReceiver classes; the receiver lookup sends any slot
     * outside 1 to 4 to the fifth receiver.
     */
    private const val MAX_SERVICE_COUNT = 5

    /**
     * Boolean extra set on the stop broadcast sent by stopService.
     */
    const val KEY_FORCE_STOP = "forceStop"
    /**
     * Extra carrying the crash-protect config on the start intent, added only when both a provider
     * and its config are present.
     */
    const val KEY_CRASH_PROTECT = "crashProtect"

    /**
     * Starts at 1 so the first launch lands on slot 1. Every reservation attempt consumes one id,
     * including attempts that hit an occupied slot.
     */
    private val launchIdGenerator = AtomicInteger(1)

    private const val GAME_PROCESS_NAME = "hiyoGame"
    /**
     * 当前占用的游戏服务进程id
     */
    private val currentRunningServices = CopyOnWriteArraySet<Int>()

    private fun checkCanStartNewProcess(): Boolean {
        val canStartNew = currentRunningServices.size != MAX_SERVICE_COUNT
        if (!canStartNew) {
            Log.e(TAG, "Can't start new service, Please check game recycler")
        }
        return canStartNew
    }

    @Synchronized
    internal fun checkServiceClazzInit(
        factory: GameServiceClazzFactory, wrapper: GameProcessLifecycleWrapper
    ) {
        if (wrapper
                .getServiceClazz(factory) == null
        ) {
            wrapper.newClazz(factory, factory.getGameServiceClazz(wrapper.processId))
        }
    }

    /**
     * Reserves a slot and builds its wrapper but, unlike startNewService, starts no service.
     */
    @Synchronized
    internal fun getNewService(
        context: Context,
        factory: GameServiceClazzFactory
    ): GameProcessLifecycleWrapper {
        val wrapper = generateNewService(context, factory)
        Log.i(TAG, "get new service $${wrapper.processId}")
        return wrapper
    }

    private fun generateNewService(
        context: Context,
        factory: GameServiceClazzFactory
    ): GameProcessLifecycleWrapper {
        // The id is taken up front, so a retry after an occupied slot starts from the next one.
        // For example, if launch id 6 gives slot 1 and slot 1 is taken, the retry uses id 7, which
        // gives slot 2.
        val launchId = launchIdGenerator.getAndIncrement()
        val serviceInfo = getGameProcessClazz(launchId, factory)

        val processId = serviceInfo.second
        if (currentRunningServices.contains(processId)) {
            // With every slot taken, exited processes are removed now, as the queued cleanup below
            // runs too late to free one; if none has exited, no slot can be given.
            if (!checkCanStartNewProcess()) {
                checkAndRemoveNotAliveProcess(context)
                if (!checkCanStartNewProcess()) {
                    throw IllegalStateException("game process pool full")
                }
            }
            //放入队列中检测并移除已退出的进程
            GameBaseThreadHandler.postQueue {
                checkAndRemoveNotAliveProcess(context)
            }
            // The cleanup is only queued and runs later, so this call moves to the next launch id
            // instead of waiting for the occupied slot to be freed; a free slot is among the next.
            return generateNewService(context, factory)
        }

        // The slot is marked before the wrapper is built, so a later call cannot hand out the same
        // slot. It stays marked until stopService runs or a cleanup finds its process gone.
        currentRunningServices.add(processId)

        val wrapper = GameProcessLifecycleWrapper(processId)
        wrapper.newClazz(factory, serviceInfo.first)
        return wrapper
    }

    @Synchronized
    internal fun startNewService(
        context: Context,
        factory: GameServiceClazzFactory
    ): GameProcessLifecycleWrapper {
        val wrapper = generateNewService(context, factory)
        // The service class is the one generateNewService registered on the wrapper for this
        // factory.
        val intent = Intent(context, wrapper.getServiceClazz(factory))
        GameServiceCrashHandler.crashProtectConfigProvider?.getConfig()?.let {
            intent.putExtra(KEY_CRASH_PROTECT, it)
        }
        context.startService(intent)
        Log.i(TAG, "Start new service $${wrapper.processId}")
        return wrapper
    }

    internal fun preCreateServiceInner(context: Context, preCreateCount: Int) {
        // Uses get rather than getAndIncrement, so pre-creation warms the slots the next launches
        // will reserve without consuming ids. For example, launch id 4 with count 2 targets slots
        // 4 and 5.
        val launchId = launchIdGenerator.get()
        for (index in 0 until preCreateCount) {
            doPreStartProcess(context, launchId + index)
        }
    }

    internal fun awakeService(context: Context, awakeCount: Int) {
        // Broadcasts to the awake receivers of the next awakeCount slots from the current launch
        // id, with no pool or liveness check. A count above five wraps around and repeats slots.
        val launchId = launchIdGenerator.get()
        for (i in 0 until awakeCount) {
            val receiverInfo = getGameProcessReceiveByServiceId(generateProcessId(launchId + i))
            Log.d(TAG, "awake service ${receiverInfo.second}")
            context.applicationContext.sendBroadcast(Intent(context, receiverInfo.first))
        }
    }

    /**
     * Wakes a slot's process by broadcasting to its awake receiver but does not mark the slot as
     * occupied. triedSlots counts the slots examined so far.
     */
    private fun doPreStartProcess(context: Context, launchId: Int, triedSlots: Int = 1) {
        if (!checkCanStartNewProcess()) {
            //检测并移除已退出的进程
            checkAndRemoveNotAliveProcess(context)
            //再次检查
            if (!checkCanStartNewProcess()) {
                Log.e(TAG, "game process pool full")
                return
            }
        }
        val processId = generateProcessId(launchId)
        // A slot that is tracked or already running is skipped in favour of the next launch id, so
        // a busy slot is never woken twice; once all five slots are tried, the pool is full.
        if (currentRunningServices.contains(processId) || isServiceAlive(context, processId)) {
            if (triedSlots < MAX_SERVICE_COUNT) {
                doPreStartProcess(context, launchId + 1, triedSlots + 1)
            } else {
                Log.e(TAG, "game process pool full")
            }
        } else {
            val gameProcessClazz = getGameProcessReceiveByServiceId(processId)
            context.applicationContext.sendBroadcast(Intent(context, gameProcessClazz.first))
            Log.i(TAG, "pre start service ${gameProcessClazz.first.name}")
        }
    }


    @Synchronized
    private fun getGameProcessClazz(
        launcherId: Int,
        factory: GameServiceClazzFactory
    ): Pair<Class<*>, Int> {
        // The factory supplies the service class for the slot, and the pair carries the slot
        // number so callers need not map the id again.
        val processId = generateProcessId(launcherId)
        return factory.getGameServiceClazz(processId) to processId
    }

    private fun getGameProcessReceiveByServiceId(processId: Int): Pair<Class<*>, Int> {
        // Any value other than 1 to 4, including 0 or a negative id, maps to the fifth receiver.
        return when (processId) {
            1 -> AwakeReceiver1::class.java to 1
            2 -> AwakeReceiver2::class.java to 2
            3 -> AwakeReceiver3::class.java to 3
            4 -> AwakeReceiver4::class.java to 4
            else -> AwakeReceiver5::class.java to 5
        }
    }

    /**
     * Maps a launch id onto a slot in 1..5, e.g. launch id 7 gives 2 and launch id 5 gives 5.
     */
    private fun generateProcessId(launcherId: Int): Int {
        return (launcherId - 1) % MAX_SERVICE_COUNT + 1
    }

    internal fun stopService(context: Context, serviceId: Int) {
        // A negative id skips the broadcast but is still removed from tracking below. The stop is
        // a broadcast to the slot's awake receiver with forceStop set, not a stopService call.
        if (serviceId >= 0 && isServiceAlive(context, serviceId)) {
            Log.i(TAG, "stop service: $serviceId")
            val intent = Intent(context, getGameProcessReceiveByServiceId(serviceId).first)
            intent.putExtra(KEY_FORCE_STOP, true)
            context.sendBroadcast(intent)
        }
        // Removal runs whether or not the process was found alive, so the slot is freed either
        // way.
        currentRunningServices.remove(serviceId)
    }

    internal fun getRunningGameService(context: Context): ArrayList<Int> {
        val manager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val runningGameServiceIds = ArrayList<Int>()
        // If the process query fails, the ids collected up to that point are returned.
        try {
            for (i in manager.runningAppProcesses) {
                if (i.processName.contains(GAME_PROCESS_NAME)) {
                    try {
                        // A name such as "pkg:hiyoGame3" splits to "3" and is kept. Suffixes
                        // longer than one character are skipped, and non-numeric ones throw and
                        // are ignored.
                        val id = i.processName.split(GAME_PROCESS_NAME)[1]
                        if (id.length == 1) {
                            runningGameServiceIds.add(Integer.parseInt(id))
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        } catch (_: Throwable) {

        }
        return runningGameServiceIds
    }

    internal fun isServiceAlive(context: Context, serviceId: Int): Boolean {
        val manager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        try {
            // The leading colon matches the process suffix that getProcessNameByServiceId builds.
            // Because the check is contains, ":hiyoGame1" also matches a name ending in
            // ":hiyoGame12".
            val childProcessName = ":$GAME_PROCESS_NAME$serviceId"
            return manager.runningAppProcesses.find { it.processName.contains(childProcessName) } != null
        } catch (e: Throwable) {
            //ignore error
        }
        // Any failure of the query reports the slot as not alive.
        return false
    }

    private fun checkAndRemoveNotAliveProcess(context: Context) {
        val manager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        //进程是否存活检测
        val notAliveService = (1..MAX_SERVICE_COUNT).toMutableSet()
        try {
            for (i in manager.runningAppProcesses) {
                if (i.processName.contains(GAME_PROCESS_NAME)) {
                    try {
                        val id = i.processName.split(GAME_PROCESS_NAME)[1]
                        if (id.length == 1) {
                            notAliveService.remove(Integer.parseInt(id))
                        }
                    } catch (_: Throwable) {

                    }
                }
            }
        } catch (e: Throwable) {
            // If the query fails before any slot is struck out, all five remain and the whole
            // tracking set is cleared.
            Log.e(TAG, "check process error", e)
        }
        currentRunningServices.removeAll(notAliveService)
    }

    /**
     * 指定pid的进程是否在前台
     */
    fun isProcessInForeground(context: Context, pid: Int): Boolean {
        try {
            val manager = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            // A pid missing from the running list counts as foreground, and so does any failure.
            // Only a process that is found with an importance other than visible or foreground
            // returns false.
            return manager.runningAppProcesses.find { it.pid == pid }?.let {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            } ?: true
        } catch (_: Throwable) {
        }
        return true
    }

    /**
     * 返回固定格式的游戏进程名称
     */
    fun getProcessNameByServiceId(context: Context?, serviceId: Int?): String {
        // Builds the name isServiceAlive matches against; for example, slot 3 gives the package
        // name followed by ":hiyoGame3". A null context or a null id yields no name.
        return if (context != null && serviceId != null) {
            context.packageName + ":$GAME_PROCESS_NAME$serviceId"
        } else {
            ""
        }
    }
}
