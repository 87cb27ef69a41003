/*
 * Robolectric tests for the library's pool of game processes. They cover starting games in the
 * foreground and in the background, reusing and recycling processes, crashes, the watchdog,
 * releasing idle processes, wake receivers, message routing, bind statistics and helper lookups.
 * The library keeps its pool in static fields, so `setUp` resets them through reflection before
 * each test. The tests then drive the main looper and the library's background queue by hand, so
 * that each assertion sees the work it depends on.
 */
package com.garvitor.sepservice

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.garvitor.gamebase.GameBaseThreadHandler
import com.garvitor.sepservice.awake.AwakeReceiver3
import com.garvitor.sepservice.example.CountingStrategy
import com.garvitor.sepservice.example.GameConnection
import com.garvitor.sepservice.example.GameService
import com.garvitor.sepservice.example.HostActivity
import com.garvitor.sepservice.example.HostOs
import com.garvitor.sepservice.message.GameMsgCenter
import com.garvitor.sepservice.message.IGameMsgDispatcher
import com.garvitor.sepservice.message.IMsgHandler
import com.garvitor.sepservice.service.GameServiceCrashHandler
import com.garvitor.sepservice.service.GameServiceHelper
import com.garvitor.sepservice.service.GameServiceManager
import com.garvitor.sepservice.stat.SubprocessStat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Reads a private field of one of the library's objects. */
fun poolField(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

/**
 * Matches whole messages logged under the manager's tag. `ShadowLog` keeps its entries until it is
 * cleared, so a later check in the same test can be satisfied by an earlier log unless it is
 * cleared first.
 */
fun logged(msg: String) = ShadowLog.getLogsForTag("GameServiceManager").any { it.msg == msg }

/** Runs what the main thread has queued, idle handlers included. */
fun idleMain() {
    // The empty post gives the looper a message to process, so that `idle()` makes a pass over the
    // queue.
    Handler(Looper.getMainLooper()).post {}
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits until the library's background thread has run all that it was handed so far. */
fun drainBackground() {
    // The latch is counted down by a task queued behind the earlier work. A queue that stalls
    // fails the test after five seconds instead of hanging it.
    val done = CountDownLatch(1)
    GameBaseThreadHandler.postQueue { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
}

/** Each test starts from an empty pool, with the app in the foreground. */
abstract class PoolTest {
    /**
     * A getter, so `HostOs.app` is read again on each use rather than captured once.
     */
    protected val app get() = HostOs.app
    protected lateinit var activity: HostActivity

    /** Empties the pool that an earlier test left in the library's objects. */
    @Before
    fun setUp() {
        (poolField(GameServiceManager::class.java, "currentStartServices").get(null) as MutableList<*>).clear()
        (poolField(GameServiceHelper::class.java, "currentRunningServices").get(null) as MutableSet<*>).clear()
        // Clearing the static `watchDog` keeps an earlier test's watchdog from waking processes in
        // this one.
        poolField(GameServiceManager::class.java, "watchDog").set(null, null)
        // No strategy and a keep-alive count of 2 form the baseline. Tests that need something
        // else set it themselves.
        GameServiceManager.setGameProcessPoolStrategy(null)
        GameServiceManager.setKeepAliveServiceCount(2)
        // No arguments marks no process alive, so every slot starts out free.
        HostOs.setAlive()
        HostOs.foreground(true)
        // `setup()` takes a fresh activity through its lifecycle up to resumed. `start` binds
        // through it.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    /** Starts a game, and lists its process as running. */
    protected fun start(gameId: String) =
        GameConnection(gameId).let { it to it.start(activity).also { slot -> HostOs.started(slot) } }
}

/**
 * The Robolectric runner supplies the shadowed Android framework that `shadowOf` inspects.
 */
@RunWith(RobolectricTestRunner::class)
class GameServicePoolTest : PoolTest() {

    @Test
    fun initWithoutWatchDogWakesTheShortfall() {
        // With no process alive and no watchdog, a keep-alive count of 3 means 3 distinct
        // processes are woken.
        GameServiceManager.initGameService(app, 3, false)
        assertEquals(3, HostOs.wakes().distinct().size)
    }

    @Test
    fun preCreateSkipsTrackedSlotsAndLogsAFullPool() {
        // All five processes are up though none is tracked: every slot is skipped, and none woken.
        HostOs.setAlive(1, 2, 3, 4, 5)
        // Processes that are alive but untracked still count as taken, which is how the pool reads
        // as full.
        GameServiceManager.preCreateGameService(app)
        assertTrue(logged("game process pool full"))
        assertEquals(emptyList<Int>(), HostOs.wakes())

        // Cleared so that the second "pool full" check can only pass on a new log.
        ShadowLog.clear()
        HostOs.setAlive()
        HostOs.foreground(false)
        // Background starts with nothing alive take the five slots, 1 through 5.
        val slots = "abcde".map { start(it.toString()).second }
        assertEquals((1..5).toSet(), slots.toSet())
        // A keep-alive count of 6, above the five slots, still finds the pool full and wakes
        // nothing.
        GameServiceManager.setKeepAliveServiceCount(6)
        GameServiceManager.preCreateGameService(app)
        assertTrue(logged("game process pool full"))
        assertEquals(emptyList<Int>(), HostOs.wakes())

        // The third game's process is gone: a crash drops it from tracking though nothing is stopped.
        HostOs.setAlive(*(slots - slots[2]).toIntArray())
        // A count of 0 during the crash keeps the crash from refilling the pool, as it does in
        // `aCrashedProcessIsStoppedAndThePoolRefilled`. Only the tracking drop is observed here.
        GameServiceManager.setKeepAliveServiceCount(0)
        GameServiceManager.onGameProcessCrash(slots[2])
        GameServiceManager.setKeepAliveServiceCount(5)
        // Four slots are still tracked, so keep-alive 5 wakes just the freed one, which the next
        // start then takes.
        GameServiceManager.preCreateGameService(app)
        assertEquals(listOf(slots[2]), HostOs.wakes())
        assertEquals(slots[2], start("f").second)
    }

    @Test
    fun watchDogChecksEveryThirtySecondsUntilOnStop() {
        HostOs.foreground(false)
        GameServiceManager.initGameService(app, 2, true)
        start("a")
        HostOs.foreground(true)
        // Waits for the wake that follows the return to the foreground.
        assertTrue(HostOs.waitFor { HostOs.wakes().size == 1 })

        // Recorded broadcasts are cleared and every process is marked dead, so the next count
        // covers only the watchdog's work.
        shadowOf(app).clearBroadcastIntents()
        HostOs.setAlive()
        drainBackground()
        // Advancing 31 seconds passes one 30-second watchdog interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // The dead process is recycled (one pre-created) and two are woken for keepAlive 2.
        assertTrue(HostOs.waitFor { idleMain(); HostOs.wakes().size == 3 })
        assertEquals(emptyList<Int>(), HostOs.stops())

        HostOs.foreground(false)
        shadowOf(app).clearBroadcastIntents()
        drainBackground()
        // The same advance in the background must wake nothing, checked for up to 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(HostOs.waitFor(500) { idleMain(); HostOs.wakes().isNotEmpty() })
    }

    @Test
    fun startInTheForegroundStartsAndBindsAReusableProcess() {
        // The provider's value is expected back as the bind intent's crash-protect extra.
        GameServiceCrashHandler.setCrashProtectConfig(object : GameServiceCrashHandler.IGameCrashProtectConfigProvider {
            override fun getConfig() = "protect"
        })
        val (a, slot) = start("a")
        // Started, then bound.
        assertEquals(List(2) { GameService::class.java.name }, shadowOf(app).allStartedServices.map { it.component!!.className })
        // Exactly one bind is expected, made with `BIND_AUTO_CREATE` and `BIND_IMPORTANT`.
        val (intent, flags) = activity.bound.single()
        assertEquals("protect", intent.getStringExtra(GameServiceHelper.KEY_CRASH_PROTECT))
        assertEquals(Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT, flags)
        val stat = a.subProcessStat.toJsonObj()
        // A foreground start reports `isReuse` 1, and `sId` is the slot it got.
        assertEquals(1, stat.getInt("isReuse"))
        assertEquals(slot, stat.getInt("sId"))
    }

    @Test
    fun startInTheBackgroundBindsATemporaryProcess() {
        HostOs.foreground(false)
        val a = start("a").first
        // Robolectric lists a bound service as started too: here it is only bound.
        assertEquals(1, shadowOf(app).allStartedServices.size)
        // A background start reports `isReuse` 2.
        assertEquals(2, a.subProcessStat.isReuse)

        // Five games hold all five live processes: a sixth start is refused.
        "bcde".forEach { start(it.toString()) }
        // With all five slots held, the sixth start throws `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { start("f") }
    }

    @Test
    fun anEndedGameLeavesItsProcessForReuseUnlessTheStrategyRecycles() {
        val (a, slot) = start("a")
        a.endGame()
        // The ended game's slot is handed out again, with `isReuse` 0.
        val b = start("b")
        assertEquals(slot, b.second)
        assertEquals(0, b.first.subProcessStat.isReuse)

        // With recycling after 2 uses, the slot's second game ending stops its process, so the
        // next game gets another slot.
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy(recycleAfterUses = 2))
        b.first.endGame()
        assertEquals(listOf(slot), HostOs.stops())
        assertTrue(start("c").second != slot)
    }

    @Test
    fun unbindingAnUnregisteredConnectionIsLogged() {
        val (a, slot) = start("a")
        // The first unbind reaches the framework. The second makes the shadow throw
        // `IllegalArgumentException`, which the manager logs rather than passing on.
        GameServiceManager.unbindService(activity, a.getRealConnection(), slot)
        assertEquals(listOf(a.getRealConnection()), shadowOf(app).unboundServiceConnections)

        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        GameServiceManager.unbindService(activity, a.getRealConnection(), slot)
        assertTrue(logged("Unbind service $slot failed"))
    }

    @Test
    fun aGameExceptionRecyclesWhenTheStrategySaysSo() {
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy())
        val slot = start("a").second
        // Under `CountingStrategy()`, an exception of type 2 stops nothing, while type 1 stops the
        // game's process.
        GameServiceManager.getNewGameException(2, "loc", "msg", "content", slot)
        assertEquals(emptyList<Int>(), HostOs.stops())
        GameServiceManager.getNewGameException(1, "loc", "msg", "content", slot)
        assertEquals(listOf(slot), HostOs.stops())
    }

    @Test
    fun aCrashedProcessIsStoppedAndThePoolRefilled() {
        val slot = start("a").second
        // The crash stops the process and wakes exactly one other.
        GameServiceManager.onGameProcessCrash(slot)
        assertEquals(listOf(slot), HostOs.stops())
        assertEquals(1, HostOs.wakes().size)
    }

    @Test
    fun releaseStopsIdleProcessesAndTheWatchDog() {
        val slot = start("a").second
        // One running game plus two idle live processes. Release must stop only the two idle ones.
        val idle = (1..5).filter { it != slot }.take(2)
        HostOs.setAlive(slot, *idle.toIntArray())
        HostOs.foreground(false)
        GameServiceManager.initGameService(app, 4, true)
        GameServiceManager.releaseFreeService()
        // Sorted, since the order of the stops is not asserted.
        assertEquals(idle, HostOs.stops().sorted())

        HostOs.foreground(true)
        // Released, the watchdog no longer wakes processes on returning to the foreground.
        assertFalse(HostOs.waitFor(500) { HostOs.wakes().isNotEmpty() })
    }

    @Test
    fun aReceiverEndsItsProcessOnlyOnForceStop() {
        app.sendBroadcast(Intent(app, AwakeReceiver3::class.java))
        // Without the force-stop extra the receiver ends nothing. With it, it ends the process of
        // slot 3.
        assertEquals(emptyList<Int>(), HostOs.deliver())
        app.sendBroadcast(Intent(app, AwakeReceiver3::class.java).putExtra(GameServiceHelper.KEY_FORCE_STOP, true))
        assertEquals(listOf(HostOs.pidOf(3)), HostOs.deliver())
    }

    @Test
    fun messagesReachTheHandlerOrDispatcherForTheirId() {
        val received = ArrayList<String>()
        val dispatcher = object : IGameMsgDispatcher {
            override fun sendGameMessage(handleId: String, gameMsg: Message) { received += "app:$handleId" }
            override fun sendGameMessageSync(handleId: String, gameMsg: Message) = "app:${gameMsg.what}"
        }
        GameMsgCenter.regMsgDispatcher(dispatcher)
        GameMsgCenter.registerMsgHandler("g1", object : IMsgHandler {
            override fun handleMsg(gameMsg: Message) { received += "g1:${gameMsg.what}" }
            override fun handleSyncMsg(gameMsg: Message) = "g1:${gameMsg.what}"
        })
        // Messages to the app go through the dispatcher, which gets only the handle id.
        // `handleMsg` goes to the handler registered for "g1".
        GameMsgCenter.sendGameMessageToApp("g1", Message.obtain().apply { what = 1 })
        GameMsgCenter.handleMsg("g1", Message.obtain().apply { what = 2 })
        assertEquals(listOf("app:g1", "g1:2"), received)
        // The synchronous calls return the receiver's string: the dispatcher's for the app side,
        // the handler's for the game side.
        assertEquals("app:3", GameMsgCenter.sendGameMessageToAppSync("g1", Message.obtain().apply { what = 3 }))
        assertEquals("g1:4", GameMsgCenter.handleSyncMsg("g1", Message.obtain().apply { what = 4 }))
    }

    @Test
    fun statJsonGetsBindTimeOnlyOnceMeasured() {
        // Built with 7, the stat reports `launcherId` 7 and `sId` 3.
        val stat = SubprocessStat(7).apply { serviceId = 3; findKillService = true }
        stat.onBindStart()
        // `bindProcessTime` is absent until the bind result is received. Once present, it must lie
        // within 0 to 1000.
        assertFalse(stat.toJsonObj().has("bindProcessTime"))
        stat.onRecBindResult()
        val json = stat.toJsonObj()
        assertTrue(json.getLong("bindProcessTime") in 0..1000)
        assertEquals(listOf(true, 7, 3), listOf(json.get("findKillService"), json.get("launcherId"), json.get("sId")))
    }

    @Test
    fun processNamesAndForegroundLookups() {
        assertEquals(app.packageName + ":hiyoGame3", GameServiceHelper.getProcessNameByServiceId(app, 3))
        // A null service id yields an empty process name.
        assertEquals("", GameServiceHelper.getProcessNameByServiceId(app, null))
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(
            RunningAppProcessInfo("visible", 1, null).apply { importance = RunningAppProcessInfo.IMPORTANCE_VISIBLE },
            RunningAppProcessInfo("cached", 2, null).apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
        ))
        // Pid 1 is visible and pid 2 is cached. Pid 3, which is not listed, is still reported as
        // foreground.
        assertEquals(listOf(true, false, true), (1..3).map { GameServiceHelper.isProcessInForeground(app, it) })
    }
}
