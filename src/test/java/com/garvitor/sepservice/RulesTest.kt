/*
 * Checks the rules beneath the jobs: the lifecycle wrapper's states, when the manager reuses,
 * replaces or recycles a process, how the helper reads game ids from process names, and how
 * GameMsgCenter deals with missing, replaced or removed receivers. Each test starts from
 * PoolTest's reset: an empty pool, keepAlive 2, no strategy and the app in the foreground.
 * BackgroundRestrictedApp, chosen with Robolectric's @Config, makes every startService fail, so
 * that one test sees the manager's fallback.
 */
package com.garvitor.sepservice

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Message
import com.garvitor.sepservice.awake.GameServiceIdleHandler
import com.garvitor.sepservice.example.CountingStrategy
import com.garvitor.sepservice.example.HostOs
import com.garvitor.sepservice.message.GameMsgCenter
import com.garvitor.sepservice.message.IGameMsgDispatcher
import com.garvitor.sepservice.message.IMsgHandler
import com.garvitor.sepservice.service.GameProcessLifecycleWrapper
import com.garvitor.sepservice.service.GameServiceHelper
import com.garvitor.sepservice.service.GameServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An app whose startService is refused, as Android refuses it to an app in the background. */
class BackgroundRestrictedApp : Application() {
    /**
     * Every start through this app throws, so the manager can only fall back to binding.
     */
    override fun startService(service: Intent?): ComponentName? = throw IllegalStateException("app is in background")
}

@RunWith(RobolectricTestRunner::class)
class RulesTest : PoolTest() {

    @Test
    fun wrapper_runsOnlyFromPendingAndKeepsFailure() {
        // A new wrapper for slot 4 starts pending; switching it to running counts one use.
        val wrapper = GameProcessLifecycleWrapper(4)
        wrapper.switchToRunning()
        assertEquals(1, wrapper.useTimes)
        // A second switch throws because the wrapper is no longer pending.
        assertThrows(RuntimeException::class.java) { wrapper.switchToRunning() }
        wrapper.onGameFailure()
        // Failure survives the game's destruction; destroying doesn't reset the wrapper.
        wrapper.onGameDestroyed()
        assertTrue(wrapper.isInFailure())

        val dead = GameProcessLifecycleWrapper(5)
        // Slot 5 isn't listed alive (setUp cleared the list), so the wrapper can't start a game
        // and marks itself failed.
        assertFalse(dead.canStartNewGame(app))
        assertTrue(dead.isInFailure())
    }

    @Test
    fun manager_aPendingProcessFoundDeadSetsFindKillService() {
        start("a").first.endGame()
        // a's process is left pending, then listed dead, so b's start finds it killed, sets
        // findKillService, and still gets a reusable process (isReuse 1).
        HostOs.setAlive()
        val b = start("b").first
        assertTrue(b.subProcessStat.findKillService)
        assertEquals(1, b.subProcessStat.isReuse)
    }

    @Test
    fun manager_aFreshProcessIsNeverOneThatRanAGame() {
        // needStartNewProcess is true for b only, so b skips a's used process and gets a new slot.
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy(freshProcessFor = "b"))
        val (a, slot) = start("a")
        a.endGame()
        val (b, slotB) = start("b")
        assertNotEquals(slot, slotB)
        assertEquals(1, b.subProcessStat.isReuse)
    }

    @Test
    @Config(application = BackgroundRestrictedApp::class)
    fun manager_aRefusedStartGivesATemporaryProcess() {
        // With startService refused, the game still starts, on a temporary process (isReuse 2).
        assertEquals(2, start("a").first.subProcessStat.isReuse)
    }

    @Test
    fun manager_atAGamesEndATemporaryProcessIsKept() {
        // recycleAfterUses 1 would recycle after a single use, yet a background start's temporary
        // process is not stopped.
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy(recycleAfterUses = 1))
        HostOs.foreground(false)
        start("a").first.endGame()
        assertEquals(emptyList<Int>(), HostOs.stops())
    }

    @Test
    fun manager_atAGamesEndThePoolRecyclesOnlyAboveKeepAliveWithAPendingProcess() {
        // Three games run against keepAlive 2; ending a sends nothing, neither stop nor wake, as
        // no process is pending yet.
        val games = "abc".map { start(it.toString()) }
        // keepAlive 2 and three games running: with none pending, a's process is kept for reuse.
        games[0].first.endGame()
        assertEquals(emptyList<Int>(), HostOs.broadcasts().map(HostOs::slotOf))
        games[1].first.endGame()
        // Now a's process is pending and b's makes a second spare, so b's slot is force-stopped.
        assertEquals(listOf(games[1].second), HostOs.stops())
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun manager_anExceptionWithoutServiceIdStillRecyclesFailedProcesses() {
        GameServiceManager.setGameProcessPoolStrategy(CountingStrategy())
        val slot = start("a").second
        // The pool list is read by reflection so the single wrapper can be marked failed directly.
        val pool = poolField(GameServiceManager::class.java, "currentStartServices").get(null)
        (pool as List<GameProcessLifecycleWrapper>).single().onGameFailure()
        // Type 1 recycles under CountingStrategy; with every detail null, including the service
        // id, the failed wrapper's slot is still stopped.
        GameServiceManager.getNewGameException(1, null, null, null, null)
        assertEquals(listOf(slot), HostOs.stops())
    }

    @Test
    fun helper_runningGameServicesHaveOneCharacterIds() {
        // Only "p:hiyoGame2" counts: "12" is two characters, "x" is not a digit, and "p" has no
        // suffix.
        val names = listOf("p:hiyoGame2", "p:hiyoGame12", "p:hiyoGamex", "p")
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(names.mapIndexed { pid, name -> RunningAppProcessInfo(name, pid, null) })
        assertEquals(listOf(2), GameServiceHelper.getRunningGameService(app))
    }

    @Test
    fun helper_stopServiceDropsTrackingOfAGoneProcess() {
        val slot = start("a").second
        HostOs.setAlive()
        // The process is already gone, so no force-stop is broadcast, yet the slot is dropped from
        // the helper's tracking.
        GameServiceHelper.stopService(app, slot)
        assertEquals(emptyList<Int>(), HostOs.stops())
        assertFalse(slot in poolField(GameServiceHelper::class.java, "currentRunningServices").get(null) as Set<*>)
    }

    @Test
    fun msgCenter_missingReplacedAndUnregisteredReceivers() {
        // With no dispatcher and no handler, the calls do nothing and the sync ones return null.
        val msg = Message.obtain()
        poolField(GameMsgCenter::class.java, "iMsgDispatcher").set(null, null)
        GameMsgCenter.sendGameMessageToApp("x", msg)
        assertNull(GameMsgCenter.sendGameMessageToAppSync("x", msg))
        GameMsgCenter.handleMsg("none", msg)
        assertNull(GameMsgCenter.handleSyncMsg("none", msg))

        val first = dispatcher("first")
        val second = dispatcher("second")
        GameMsgCenter.regMsgDispatcher(first)
        // A second registration replaces the first, for the dispatcher and for a handler id alike.
        GameMsgCenter.regMsgDispatcher(second)
        assertEquals("second", GameMsgCenter.sendGameMessageToAppSync("x", msg))
        GameMsgCenter.registerMsgHandler("h", handler("first"))
        GameMsgCenter.registerMsgHandler("h", handler("second"))
        assertEquals("second", GameMsgCenter.handleSyncMsg("h", msg))
        GameMsgCenter.unRegisterMsgHandler("h")
        // After unregistering, the id has no handler again, so the sync call returns null.
        assertNull(GameMsgCenter.handleSyncMsg("h", msg))
    }

    private fun dispatcher(answer: String) = object : IGameMsgDispatcher {
        override fun sendGameMessage(handleId: String, gameMsg: Message) {}
        override fun sendGameMessageSync(handleId: String, gameMsg: Message) = answer
    }

    private fun handler(answer: String) = object : IMsgHandler {
        override fun handleMsg(gameMsg: Message) {}
        override fun handleSyncMsg(gameMsg: Message) = answer
    }

    @Test
    fun idleHandler_runsOnceOnIdleUnlessRemoved() {
        var runs = 0
        // Each handler registers itself on creation; the second removes itself before the looper
        // ever goes idle.
        GameServiceIdleHandler { runs++ }
        GameServiceIdleHandler { runs += 10 }.removeSelf()
        assertEquals(0, runs)
        idleMain()
        idleMain()
        // Two idle passes still give 1: the kept handler ran once and the removed one never ran.
        assertEquals(1, runs)
    }
}
