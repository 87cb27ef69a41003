/*
 * Keeps a pool of game service processes, choosing for each game launch whether to reuse a pooled
 * process or start a new one, and stopping or pre-creating processes so the pool stays near
 * keepAliveServiceCount. startService gets a wrapper from findAvailableService, binds the activity
 * to that wrapper's service class and marks it running. A destroy listener then either recycles
 * the process or leaves it in the pool. Crashes, strategy-matched exceptions and liveness checks
 * mark wrappers as failed, and checkAndRemoveUnUsefulServices stops them. Process lifecycle events
 * decide whether a new process may be reused, and applicationContext must be set by an init,
 * pre-create or start call before the sweep and release paths can stop services.
 */
package com.garvitor.sepservice.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.garvitor.gamebase.log.Log
import com.garvitor.sepservice.awake.GameProcessWatchDog
import com.garvitor.sepservice.stat.SubprocessStat
import java.util.concurrent.CopyOnWriteArrayList

object GameServiceManager : LifecycleObserver {
    /**
     * 1. 在前台时，
     *      - 如果游戏进程存在，则复用游戏进程，存活至游戏退出
     *      - 如果游戏进程不存在，则创建新的游戏进程，存活至游戏退出，并预创建新的游戏进程
     * 2. 在后台时，
     *      - 如果游戏进程存在，则复用游戏进程，存活至游戏退出，
     *      - 如果游戏进程不存在，则创建新的临时进程(不可复用)，存活至游戏退出。
     * 游戏侧退出游戏，然后检查进程池内进程是否存活(也包括未打开过游戏的进程)，然后决定是否回收进程
     */
    private val currentStartServices = CopyOnWriteArrayList<GameProcessLifecycleWrapper>()
    private const val TAG = "GameServiceManager"
    //Default size 2
    private var keepAliveServiceCount = 2
    /**
     * Set on the first registration and never cleared, so the observer is added at most once.
     */
    private var hasRegLifecycleCallbacks = false
    /**
     * Refreshed on every registration call; while it is null, recycling only drops wrappers from
     * the list, and releaseFreeService and checkProcessAlive do nothing.
     */
    private var applicationContext: Context? = null
    private var watchDog: GameProcessWatchDog? = null
    private var watchDogEnable = false
    private var strategy : GameProcessPoolStrategy? = null

    /**
     * Written by the lifecycle callbacks and read in checkIsInForeground, so it is volatile to
     * keep the latest value visible across threads.
     */
    @Volatile
    private var isInBackground = false

    /**
     * Pid of this process, read once and used to ask whether it is in the foreground.
     */
    private val mPid by lazy {
        android.os.Process.myPid()
    }


    /**
     * Synchronized so that two launches cannot both pick the same pending wrapper before
     * switchToRunning marks it busy; returns the chosen processId.
     */
    @Synchronized
    fun startService(activity: Activity, connection: IGameServiceConnection,factory : GameServiceClazzFactory): Int {
        val context = activity.applicationContext
        registerActivityLifecycleCallbacks(context)

        //是否需要新进程
        val wrapper = findAvailableService(context, connection.gameId ?: "", factory,connection.subProcessStat)
        val intent = Intent(context, wrapper.getServiceClazz(factory))

        // The crash-protect config is attached only when a provider is set and returns a value.
        GameServiceCrashHandler.crashProtectConfigProvider?.getConfig()?.let {
            intent.putExtra(GameServiceHelper.KEY_CRASH_PROTECT, it)
        }

        // BIND_AUTO_CREATE starts the service if it is not running, and BIND_IMPORTANT raises the
        // priority of its process.
        activity.bindService(
            intent,
            connection.getRealConnection(),
            Context.BIND_AUTO_CREATE.or(Context.BIND_IMPORTANT)
        )
        Log.i(TAG, "bind service ${wrapper.processId}")
        // Once running, the wrapper no longer counts as pending, which isAllServiceIsBusy and
        // pre-creation rely on.
        wrapper.switchToRunning()
        connection.setLauncherStageListener(object : ILauncherStageListener{
            override fun onDestroy() {
                // When the game ends, the process is stopped if the pool policy says so, and
                // recycleService may then top up the pool; otherwise the wrapper is told the game
                // ended and stays in the list.
                if(checkNeedRecycleProcess(wrapper,connection.gameId)){
                    recycleService(wrapper,context)
                    return
                }
                Log.i(TAG,"onGameDestroyed")
                wrapper.onGameDestroyed()
            }
        })
        return wrapper.processId
    }

    fun getNewGameException(type:Int, location: String?, message: String?, content: String?, serviceId : Int?){
        // Only exceptions the strategy flags have an effect; with a null serviceId no wrapper is
        // marked, but failed wrappers are still swept.
        if(strategy?.needRecycleWhenGetException(type,location,message,content) == true){
            Log.e(TAG,"getNewGameException and recycle process")
            val newRecycleProcess = currentStartServices.firstOrNull {
                serviceId != null && it.processId == serviceId
            }
            newRecycleProcess?.onGameFailure()
            checkAndRemoveUnUsefulServices()
        }
    }

    /**
     * Collects failed wrappers first, then stops each one through the context-aware recycle, which
     * also re-checks pre-creation.
     */
    private fun checkAndRemoveUnUsefulServices() {
        val unUsefulServices = currentStartServices.filter{it.isInFailure()}
        if(unUsefulServices.isNotEmpty()){
            unUsefulServices.forEach {
                recycleService(it,applicationContext)
            }
        }
    }

    /**
     * The wrapper always leaves the pool, but the service is stopped and a replacement considered
     * only when a context is known.
     */
    private fun recycleService(wrapper: GameProcessLifecycleWrapper,context: Context?) {
        currentStartServices.remove(wrapper)
        if(context != null){
            GameServiceHelper.stopService(context, wrapper.processId)
            checkNeedPreCreateNewService(context)
        }
    }

    @Synchronized
    internal fun checkNeedRecycleProcess(wrapper: GameProcessLifecycleWrapper, mGameId: String?):Boolean{
        // Temporary (non-reusable) wrappers are never recycled here; they only get
        // onGameDestroyed.
        if(!wrapper.canReuse){
            return false
        }
        val serviceId = wrapper.processId
        if (!mGameId.isNullOrEmpty()) {
            if(strategy?.needRecycleProcess(mGameId,wrapper.useTimes) == true){
                Log.i(TAG,"match config and recycle service:$serviceId gameId:$mGameId")
                return true
            }
        }
        // With keepAliveServiceCount 2 and three wrappers where one is still pending, this is true
        // and the process is stopped; if all three are running, it is kept.
        val  recycle = currentStartServices.size > keepAliveServiceCount && !isAllServiceIsBusy()
        Log.i(TAG,"Recycle Game Process $recycle and sId:$serviceId gameId:$mGameId")
       return recycle
    }

    private fun findAvailableService(
        context: Context,
        mGameId: String,
        clazzFactory: GameServiceClazzFactory,
        stat: SubprocessStat?
    ): GameProcessLifecycleWrapper {
        //首先检查gameId是否支持新进程重启
        val newProcessForGame = strategy?.needStartNewProcess(mGameId) ?: false
        // Takes the first wrapper that can start a game; if the strategy wants a fresh process,
        // the wrapper must also be on its first use. A pending wrapper that cannot be reused is
        // reported through findKillService.
        var availableProcess = currentStartServices.firstOrNull { wrapper ->
            val wasPending = wrapper.isInPending()
            val canReuse = wrapper.canStartNewGame(context)
            if(!canReuse && wasPending){
                stat?.findKillService = true
            }
            if (!newProcessForGame) {
                stat?.processUseTime = wrapper.useTimes
                canReuse
            } else {
                canReuse && wrapper.isFirstTime()
            }
        }
        checkAndRemoveUnUsefulServices()
        if (availableProcess == null) {

            // In the foreground a reusable pooled process is started; in the background, or when
            // the start throws IllegalStateException, a temporary process is created. isReuse
            // records 0 reused, 1 new pooled, 2 temporary.
            val newService = try {
                //可复用
                if(checkIsInForeground(context)){
                    stat?.isReuse = 1
                    GameServiceHelper.startNewService(context, clazzFactory)
                }else{
                    //不可复用
                    stat?.isReuse = 2
                    GameServiceHelper.getNewService(context,clazzFactory).apply {
                        this.canReuse = false
                    }
                }
            } catch (throwable: IllegalStateException) {
                Log.e(TAG, "createService", throwable)
                //不可复用
                stat?.isReuse = 2
                GameServiceHelper.getNewService(context,clazzFactory).apply {
                    this.canReuse = false
                }
            }
            currentStartServices.add(newService)
            availableProcess = newService
        } else {
            // A reused wrapper gets its service class checked against this factory, and
            // processUseTime is reset to the chosen wrapper, overwriting values from the search.
            GameServiceHelper.checkServiceClazzInit(clazzFactory,availableProcess)
            stat?.processUseTime = availableProcess.useTimes
            stat?.isReuse = 0
        }
        stat?.serviceId = availableProcess.processId
        val serviceClazz = availableProcess.getServiceClazz(clazzFactory)
        Log.i(TAG, "Found available service ${serviceClazz?.simpleName}")
        return availableProcess
    }

    private fun checkNeedPreCreateNewService(context: Context) {
        if (keepAliveServiceCount == 0) {//0 is no process.
            return
        }
        // Adds at most one process per call. With a target of 2: a pool of 1 gets one more, a pool
        // of 2 that are all running gets one more, and a pool of 2 with one pending gets none.
        if (currentStartServices.size < keepAliveServiceCount ||
            (currentStartServices.size == keepAliveServiceCount && GameServiceManager.isAllServiceIsBusy())
        ) {
            GameServiceHelper.preCreateServiceInner(context.applicationContext, 1)
        }
    }

    private fun isAllServiceIsBusy(): Boolean {
        // Busy means no wrapper is pending, so an empty pool counts as busy.
        val allServiceBusy = currentStartServices.none { it.isInPending() }
        if (allServiceBusy) {
            Log.i(TAG, "AllServiceIsBusy")
        }
        return allServiceBusy
    }

    /**
     * unbindService exception java.lang.IllegalArgumentException: Service not registered
     */
    fun unbindService(activity: Activity, connection: ServiceConnection, serviceId: Int) {
        try {
            activity.unbindService(connection)
            Log.i(TAG, "Unbind service $serviceId")
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Unbind service $serviceId failed", e)
        }
    }

    /**
     * Only stores the value; the pool is adjusted on the next pre-create, recycle or liveness
     * check.
     */
    fun setKeepAliveServiceCount(keepAliveServiceCount: Int) {
        this.keepAliveServiceCount = keepAliveServiceCount
    }

    fun preCreateGameService(context: Context) {
        registerActivityLifecycleCallbacks(context)
        // For example, a target of 2 with 0 wrappers creates 2 processes, and with 2 or more
        // creates none.
        val newServiceCount = keepAliveServiceCount - currentStartServices.size
        if (newServiceCount > 0) {
            GameServiceHelper.preCreateServiceInner(context.applicationContext, newServiceCount)
        }
    }

    fun initGameService(context: Context, keepAliveServiceCount: Int = 2, isEnableWatchDog: Boolean = true) {
        // With the watchdog enabled nothing is woken here; the watchdog is started by the ON_START
        // callback. Without it, missing processes are woken at once.
        if(isEnableWatchDog){
            watchDog = GameProcessWatchDog()
        }
        registerActivityLifecycleCallbacks(context)
        watchDogEnable = isEnableWatchDog
        this.keepAliveServiceCount = keepAliveServiceCount
        if (!isEnableWatchDog) {
            val preCreateNewServiceCount = this.keepAliveServiceCount - currentStartServices.size
            if (preCreateNewServiceCount > 0) {
                GameServiceHelper.awakeService(context, preCreateNewServiceCount)
            }
        }
    }

    /**
     * 检查一次所有进程，所有被释放的进程被回收
     */
    fun releaseFreeService() {
        // The watchdog is dropped, so later ON_START events cannot restart it until
        // initGameService creates a new one.
        watchDog?.onStop()
        watchDog = null
        applicationContext?.let {
            // Running services minus those with a running wrapper leaves pending pooled processes
            // and services the pool does not track, and all of them are stopped.
            val runningGameService = GameServiceHelper.getRunningGameService(it)
            //通过逻辑层维护的wrapper删除
            currentStartServices.forEach { wrapper ->
                if (wrapper.isRunning()) {
                    runningGameService.remove(wrapper.processId)
                }
            }
            runningGameService.forEach { serviceId ->
                recycleService(serviceId,it)
            }
        }

    }

    /**
     * Stops the service whether or not a wrapper tracks it, and does not top up the pool.
     */
    private fun recycleService(serviceId: Int, context: Context) {
        val wrapper = currentStartServices.firstOrNull { it.processId == serviceId }
        if (wrapper != null) {
            currentStartServices.remove(wrapper)
            GameServiceHelper.stopService(context, wrapper.processId)

        } else {
            GameServiceHelper.stopService(context, serviceId)

        }
    }


    @Synchronized
    private fun registerActivityLifecycleCallbacks(context: Context) {
        applicationContext = context.applicationContext
        if (hasRegLifecycleCallbacks) {
            return
        }
        hasRegLifecycleCallbacks = true
        // Any exception from adding the observer is swallowed while the flag stays set, so
        // registration is not retried.
        kotlin.runCatching {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {
        watchDog?.onStart()
        isInBackground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        watchDog?.onStop()
        isInBackground = true
    }


    private fun checkIsInForeground(context: Context):Boolean{
        // Foreground requires both the lifecycle flag and the helper's check on this pid; once
        // stopped, the answer is false without asking.
        return if(!isInBackground){
            GameServiceHelper.isProcessInForeground(context,mPid)
        } else false
    }

    /**
     * A null or unknown id is ignored; a known process is marked failed and then stopped.
     */
    fun onGameProcessCrash(processId: Int?) {
        if(processId == null)return
        val crashProcess = currentStartServices.firstOrNull {
            it.processId == processId
        }
        if (crashProcess != null) {
            crashProcess.onGameFailure()
            recycleService(crashProcess,applicationContext)
        }
    }

    fun setGameProcessPoolStrategy(interceptor: GameProcessPoolStrategy?){
        this.strategy = interceptor
    }


    fun checkProcessAlive(){
        if(applicationContext == null)return
        applicationContext?.let { context ->
            currentStartServices.forEach {
                // Each wrapper whose service is gone is marked failed, so the sweep below stops
                // it.
                if(!it.checkServiceAlive(context)){
                    //service be killed
                    it.onGameFailure()
                    Log.e(TAG,"find service be killed")
                }
            }
            checkAndRemoveUnUsefulServices()
            val runningSize = GameServiceHelper.getRunningGameService(context).size
            // The top-up uses the count of running services rather than the list size; for
            // example, a target of 2 with 1 running wakes 1 more.
            val diff = keepAliveServiceCount - runningSize
            if(diff > 0){
                GameServiceHelper.awakeService(context,diff)
            }
        }
    }
}
