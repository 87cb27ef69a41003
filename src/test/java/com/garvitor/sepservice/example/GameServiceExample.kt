/*
 * Supplies the app side of the library for the tests: a game service class, an activity that
 * records its binds, a factory, a connection and a pool strategy. GameConnection.start marks the
 * bind start and calls GameServiceManager.startService with GameFactory; the library then hands it
 * the stage listener that endGame fires. HostOs keeps a sorted set of alive slots and republishes
 * it, with the main process's importance, into the shadow ActivityManager at every change; it also
 * drives ProcessLifecycleOwner and reads the library's broadcasts back as slots.
 * GameServiceExample walks one session from start-up to crash and prints each stage.
 */
package com.garvitor.sepservice.example

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garvitor.sepservice.message.GameMsgCenter
import com.garvitor.sepservice.message.IGameMsgDispatcher
import com.garvitor.sepservice.message.IMsgHandler
import com.garvitor.sepservice.service.GameProcessPoolStrategy
import com.garvitor.sepservice.service.GameServiceClazzFactory
import com.garvitor.sepservice.service.GameServiceCrashHandler
import com.garvitor.sepservice.service.GameServiceHelper
import com.garvitor.sepservice.service.GameServiceManager
import com.garvitor.sepservice.service.IGameServiceConnection
import com.garvitor.sepservice.service.ILauncherStageListener
import com.garvitor.sepservice.stat.SubprocessStat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/** The app's game service: one class serves every slot. */
class GameService : Service() {
    /**
     * No binder is returned; the tests only look at intents, flags and broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/** The app's activity; it keeps what it binds, so that it can be shown. */
class HostActivity : Activity() {
    val bound = ArrayList<Pair<Intent, Int>>()

    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        // The pair is recorded before the bind is handed on, so a bind is listed whatever super
        // returns.
        bound += service to flags
        return super.bindService(service, conn, flags)
    }
}

object GameFactory : GameServiceClazzFactory {
    override fun factoryType() = "game"
    /**
     * The same class serves every processId; slots differ only in the intent and process.
     */
    override fun getGameServiceClazz(processId: Int): Class<*> = GameService::class.java
}

/** The app's connection to one game; endGame is what the app does when the game ends. */
class GameConnection(override val gameId: String?) : IGameServiceConnection {
    /**
     * Launcher id 1 for every connection; start and onServiceConnected feed its bind timing.
     */
    override val subProcessStat = SubprocessStat(1)
    /**
     * Set by the library through setLauncherStageListener during startService.
     */
    private var stageListener: ILauncherStageListener? = null
    private val realConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Ends the bind timing; until then the stat's JSON carries no bindProcessTime.
            subProcessStat.onRecBindResult()
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun getRealConnection(): ServiceConnection = realConnection

    override fun setLauncherStageListener(listener: ILauncherStageListener) {
        stageListener = listener
    }

    fun start(activity: Activity): Int {
        // Timing starts before startService, so the measured bind time covers the whole start.
        subProcessStat.onBindStart()
        return GameServiceManager.startService(activity, this, GameFactory)
    }

    /**
     * Throws if no listener was handed over, e.g. endGame called before start.
     */
    fun endGame() = stageListener!!.onDestroy()
}

/** Recycles a process after some games, or on a game exception of type 1. */
class CountingStrategy(
    private val recycleAfterUses: Int = 3,
    private val freshProcessFor: String? = null
) : GameProcessPoolStrategy {
    /**
     * Recycles once uses reach the limit: with the default 3, the third use recycles.
     */
    override fun needRecycleProcess(gameId: String, currentUseTime: Int) = currentUseTime >= recycleAfterUses
    /**
     * With freshProcessFor null, no game asks for a new process.
     */
    override fun needStartNewProcess(gameId: String) = gameId == freshProcessFor
    override fun needRecycleWhenGetException(type: Int, location: String?, message: String?, content: String?) =
        type == 1
}

/** Plays the OS where Robolectric can't: the app's lifecycle and the game processes' lives. */
object HostOs {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A sorted set, so a slot listed twice counts once and the processes are republished in slot
     * order.
     */
    private val alive = sortedSetOf<Int>()
    private var inForeground = true

    /**
     * For example, slot 3 runs as pid 103.
     */
    fun pidOf(slot: Int) = 100 + slot

    fun foreground(isForeground: Boolean) {
        // The main process's importance is republished before the lifecycle event, so observers of
        // ON_START or ON_STOP see the new state.
        inForeground = isForeground
        started()
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        registry.handleLifecycleEvent(if (isForeground) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)
    }

    /** Lists these game processes, and no other, as running. */
    fun setAlive(vararg slots: Int) {
        alive.clear()
        // Clearing first makes the given slots the only alive ones; started() then republishes.
        started(*slots)
    }

    /** Lists these game processes as running too; with none, lists the processes again. */
    fun started(vararg slots: Int) {
        alive += slots.toList()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val main = RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).apply {
            // The main process is cached in the background, so helper lookups see it leave the
            // foreground.
            importance = if (inForeground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        }
        shadowOf(am).setProcesses(listOf(main) + alive.map {
            // Game processes take the helper's own names, so the library recognises them as game
            // slots.
            RunningAppProcessInfo(GameServiceHelper.getProcessNameByServiceId(app, it), pidOf(it), null)
        })
    }

    /**
     * The slot is the last character of the target class name, e.g. AwakeReceiver3 gives 3; only
     * single-digit slots are read.
     */
    fun slotOf(intent: Intent) = intent.component!!.className.last().digitToInt()

    /**
     * Every broadcast since the last clear, in the order sent.
     */
    fun broadcasts(): List<Intent> = shadowOf(app).broadcastIntents

    /** The slots that the broadcasts sent so far stop, or else wake. */
    fun stops() = broadcasts().filter { it.getBooleanExtra(GameServiceHelper.KEY_FORCE_STOP, false) }.map(::slotOf)
    /**
     * Wakes are the broadcasts without KEY_FORCE_STOP, or with it set false.
     */
    fun wakes() = broadcasts().filterNot { it.getBooleanExtra(GameServiceHelper.KEY_FORCE_STOP, false) }.map(::slotOf)

    /**
     * Delivers the broadcasts sent so far, each in the game process it starts; returns the pids
     * that ended. The main queue must hold nothing else.
     */
    fun deliver(): List<Int> {
        // Copied, then cleared, so a later call doesn't deliver the same broadcasts twice.
        val pending = broadcasts().toList().also { shadowOf(app).clearBroadcastIntents() }
        val ended = ArrayList<Int>()
        for (intent in pending) {
            val slot = slotOf(intent)
            // The receiver runs as if inside that slot's process, so killing "its" process marks
            // that pid.
            ShadowProcess.setPid(pidOf(slot))
            // Runs a single queued task per broadcast, which is why the main queue must hold
            // nothing else.
            shadowOf(Looper.getMainLooper()).runOneTask()
            // A killed pid drops its slot from the alive list; a survivor is listed alive, as a
            // wake starts the process.
            if (ShadowProcess.wasKilled(pidOf(slot))) {
                ended += pidOf(slot)
                alive -= slot
            } else {
                alive += slot
            }
        }
        // The pid and the kill record are reset so later calls start clean, then the process list
        // is republished.
        ShadowProcess.setPid(0)
        ShadowProcess.clearKilledProcesses()
        started()
        return ended
    }

    /** Waits for the library's background thread. */
    fun waitFor(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        // Polls every 10 ms until the condition holds or the time runs out.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        // Checked once more after the deadline, so a condition met during the last sleep still
        // counts.
        return condition()
    }
}

@RunWith(RobolectricTestRunner::class)
class GameServiceExample {

    @Test
    fun run() {
        // Prints the library's logs with the stages below.
        ShadowLog.stream = System.out
        val app = HostOs.app
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // Default CountingStrategy: recycle after three uses or on an exception of type 1.
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy())
        GameServiceCrashHandler.setCrashProtectConfig(object : GameServiceCrashHandler.IGameCrashProtectConfigProvider {
            override fun getConfig() = "{\"maxCrash\":3}"
        })

        println("1. initGameService(keepAlive 2, watchdog), app in the foreground")
        HostOs.setAlive()
        // Going to the background first, then to the foreground, sends a fresh ON_START after
        // initGameService set up the watchdog.
        HostOs.foreground(false)
        GameServiceManager.initGameService(app, 2, true)
        HostOs.foreground(true)
        // Waits for two broadcasts from the background thread, one for each of keepAlive's two
        // processes.
        HostOs.waitFor { HostOs.broadcasts().size == 2 }
        println("   woken slots: " + HostOs.wakes())
        // Delivering the wakes lists the woken slots as alive.
        HostOs.deliver()

        println("2. start game a")
        val a = GameConnection("a")
        val slotA = a.start(activity)
        // The game's slot is listed alive so that later checks see its process.
        HostOs.started(slotA)
        shadowOf(Looper.getMainLooper()).idle()
        println("   slot $slotA, crashProtect=" + activity.bound.last().first.getStringExtra(GameServiceHelper.KEY_CRASH_PROTECT))
        println("   stat " + a.subProcessStat.toJsonObj())
        // The dispatcher answers game-to-app calls, the handler "a" app-to-game calls.
        GameMsgCenter.regMsgDispatcher(object : IGameMsgDispatcher {
            override fun sendGameMessage(handleId: String, gameMsg: Message) {}
            override fun sendGameMessageSync(handleId: String, gameMsg: Message) = "app got ${gameMsg.obj} for $handleId"
        })
        GameMsgCenter.registerMsgHandler("a", object : IMsgHandler {
            override fun handleMsg(gameMsg: Message) {}
            override fun handleSyncMsg(gameMsg: Message) = "game a got ${gameMsg.obj}"
        })
        println("   game to app: " + GameMsgCenter.sendGameMessageToAppSync("a", Message.obtain().apply { obj = "score 10" }))
        println("   app to game: " + GameMsgCenter.handleSyncMsg("a", Message.obtain().apply { obj = "pause" }))

        println("3. end game a, start game b")
        a.endGame()
        // The game is ended before unbinding, so b can be given the process a leaves behind.
        GameServiceManager.unbindService(activity, a.getRealConnection(), slotA)
        val b = GameConnection("b")
        val slotB = b.start(activity)
        shadowOf(Looper.getMainLooper()).idle()
        println("   slot $slotB, stat " + b.subProcessStat.toJsonObj())

        println("4. app in the background, start game c")
        // In the background c's start only binds, giving a temporary process (isReuse 2 in the
        // printed stat).
        HostOs.foreground(false)
        val c = GameConnection("c")
        val slotC = c.start(activity)
        HostOs.started(slotC)
        shadowOf(Looper.getMainLooper()).idle()
        println("   slot $slotC, stat " + c.subProcessStat.toJsonObj())

        println("5. game c's process crashes, then releaseFreeService()")
        // The crash force-stops c's slot; releaseFreeService then stops the idle processes, each
        // printed after its step.
        GameServiceManager.onGameProcessCrash(slotC)
        printStops()
        GameServiceManager.releaseFreeService()
        printStops()
    }

    private fun printStops() {
        // stops() is read before deliver() clears the broadcasts, so each line shows only the
        // stops sent since the last one.
        println("   forceStop to slots ${HostOs.stops()}, pids ended: ${HostOs.deliver()}")
    }
}
