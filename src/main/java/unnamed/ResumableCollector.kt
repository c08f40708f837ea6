/*
 * Runs several suspend lambda bodies inside one state-machine class, and variant picks which body
 * runs. create copies the captured fields into a fresh instance tied to the given completion and
 * stores the incoming value as receiver. invoke then runs invokeSuspend with the unit value. Each
 * body moves forward through label: it sets the next label before a suspending call, returns the
 * suspend marker if that call suspends, and later re-enters the same branch, where result holds
 * the resumed value. receiver and captured also hold locals saved across suspension, so a body
 * overwrites them and clears them during a run.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

// Several suspend lambda bodies share this class; [variant] selects which one runs.
class ResumableCollector : wq1, od0<Any?, Any?, Any?> {

    @JvmField
    var label = 0

    @JvmField
    val variant: Int

    @JvmField
    var receiver: Any? = null

    @JvmField
    var captured: Any? = null

    @JvmField
    val argument: Any?

    constructor(
        mediaProjectionManager: am0,
        transcodeVideo: k71,
        timeoutMs: Long?,
        completion: bp<Any?>?
    ) : super(2, completion) {
        // Variant 4 keeps all three inputs, so create's fallback branch can rebuild it from
        // receiver, captured and argument.
        variant = 4
        receiver = mediaProjectionManager
        captured = transcodeVideo
        argument = timeoutMs
    }

    constructor(store: ss, completion: bp<Any?>?) : super(2, completion) {
        // Only the store is kept here. receiver and captured start null and are filled in later by
        // create and by the body.
        variant = 2
        argument = store
    }

    /**
     * Shared constructor for variants 0, 1 and 3, where the caller passes variant in explicitly.
     */
    constructor(captured: Any?, argument: Any?, completion: bp<Any?>?, variant: Int) : super(2, completion) {
        this.variant = variant
        this.captured = captured
        this.argument = argument
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: bp<*>): bp<gx1> {
        val continuation = completion as bp<Any?>
        when (variant) {
            0 -> {
                val lambda = ResumableCollector(captured as m90, argument as bj, continuation, 0)
                lambda.receiver = value
                return lambda
            }
            1 -> {
                val lambda = ResumableCollector(captured as xh1, argument, continuation, 1)
                lambda.receiver = value
                return lambda
            }
            2 -> {
                // The two-argument constructor always sets variant to 2, so no variant is passed
                // here.
                val lambda = ResumableCollector(argument as ss, continuation)
                lambda.receiver = value
                return lambda
            }
            3 -> {
                val lambda = ResumableCollector(captured as ss, argument as od0<*, *, *>, continuation, 3)
                lambda.receiver = value
                return lambda
            }
            else -> return ResumableCollector(receiver as am0, captured as k71, argument as Long?, continuation)
        }
    }

    /**
     * Each call gets a new instance from create, so label and the saved fields start fresh and are
     * not shared with earlier runs.
     */
    override fun invoke(value: Any?, completion: Any?): Any? =
        (create(value, completion as bp<*>) as ResumableCollector).invokeSuspend(gx1.a)

    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = sp.COROUTINE_SUSPENDED
        when (variant) {
            0 -> {
                when (label) {
                    0 -> {
                        z42.z(result)
                        val scope = receiver as rp
                        val collector = captured as m90
                        val source = argument as bj
                        val context = source.h
                        val capacity = source.i
                        // A capacity of -3 is passed on as -2. Any other value, for example 5, is
                        // passed through unchanged to df0.a.
                        val bufferCapacity = if (capacity == -3) -2 else capacity
                        val onBufferOverflow = source.j
                        val producerBlock = aj(source, null, 0)
                        val channel = df0.a(bufferCapacity, onBufferOverflow, 4)
                        val newContext = zk0.w(scope.e(), context, true)
                        val defaultDispatcher = bz.a
                        // Add the default dispatcher only when the context has no interceptor yet
                        val producerContext =
                            if (newContext !== defaultDispatcher && newContext.j(xf0.j) == null) newContext.h(defaultDispatcher)
                            else newContext
                        val producer = n81(producerContext, channel)
                        // The producer starts on the channel before it is handed to z42.k. label
                        // is set to 1 first, so a suspended z42.k resumes into the branch that
                        // only returns unit.
                        producer.Z(up.ATOMIC, producer, producerBlock)
                        label = 1
                        val emitted = z42.k(collector, producer, true, this)
                        return if (emitted === suspended) suspended else gx1.a
                    }
                    1 -> z42.z(result)
                    else -> {
                        jv0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return gx1.a
            }
            1 -> {
                val outcome: Any? = when (label) {
                    0 -> {
                        z42.z(result)
                        val channel = captured as xh1
                        // A Throwable from channel.c is caught and turned into je1 instead of
                        // being rethrown. It is mapped into the final value below.
                        try {
                            label = 1
                            if (channel.c(this, argument) === suspended) {
                                return suspended
                            }
                            gx1.a
                        } catch (e: Throwable) {
                            je1(e)
                        }
                    }
                    1 -> try {
                        z42.z(result)
                        gx1.a
                    } catch (e: Throwable) {
                        je1(e)
                    }
                    else -> {
                        jv0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // A je1 outcome becomes gj wrapping ej of ke1.a's conversion of it. Success
                // becomes gj wrapping unit.
                return gj(if (outcome is je1) ej(ke1.a(outcome)) else gx1.a)
            }
            2 -> {
                val store = argument as ss
                val downstream: m90
                val current: gn1
                // Label 2 means emitting the first yq value suspended. The saved yq and downstream
                // are restored, and control goes straight to building the flow chain.
                if (label == 2) {
                    current = captured as yq
                    downstream = receiver as m90
                    z42.z(result)
                } else {
                    val loaded: Any? = when (label) {
                        0 -> {
                            z42.z(result)
                            downstream = receiver as m90
                            receiver = downstream
                            label = 1
                            // downstream is saved in receiver before the read, because a
                            // suspension resumes at label 1, which reloads it from there.
                            val read = ex0.N(store.j.e(), `as`(store, null, 2), this)
                            if (read === suspended) {
                                return suspended
                            }
                            read
                        }
                        1 -> {
                            downstream = receiver as m90
                            z42.z(result)
                            result
                        }
                        3 -> {
                            z42.z(result)
                            return gx1.a
                        }
                        else -> {
                            jv0.k("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                    current = loaded as gn1
                    // A yq first sends its b value downstream. bx1 raises an error, qa1 rethrows
                    // its b, and p70 ends the body with unit. Any other state falls through to the
                    // flow chain.
                    if (current is yq) {
                        val value = current.b
                        receiver = downstream
                        captured = current
                        label = 2
                        if (downstream.emit(value, this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (current is bx1) {
                            jv0.k("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (current is qa1) {
                            throw current.b
                        }
                        if (current is p70) {
                            return gx1.a
                        }
                    }
                }
                // The flows are built from store.o.i, and each step wraps the previous one. The
                // loaded state current goes into the cs block, and the ds block with the store is
                // attached last.
                val versionFlow = store.o.i as jn1
                val readBlock = `as`(store, null, 0)
                val readFlow = u7(28, readBlock, versionFlow)
                val startBlock = bs(2, null)
                val startedFlow = v90(0, readFlow, startBlock)
                val skipBlock = cs(current, null, 0)
                val skippedFlow = u7(29, startedFlow, skipBlock)
                val distinctFlow = mf0(skippedFlow, 17)
                val completionBlock = ds(store, null)
                val dataFlow = q90(distinctFlow, completionBlock)
                // Saved locals are cleared before the final collect. Resuming at label 3 only
                // returns unit.
                receiver = null
                captured = null
                label = 3
                // An ss1 downstream throws its h instead of being collected into.
                if (downstream is ss1) {
                    throw downstream.h
                }
                val collected = dataFlow.collect(downstream, this)
                return if (collected === suspended) suspended else gx1.a
            }
            3 -> {
                val store = captured as ss
                when (label) {
                    0 -> {
                        z42.z(result)
                        val scope = receiver as rp
                        // ack is created with true and given E(null) before it goes into the
                        // message. The body later waits on it through X.
                        val ack = am(true)
                        ack.E(null)
                        val currentState = store.o.I()
                        val message = dz0(argument as od0<*, *, *>, ack, currentState, scope.e())
                        val actor = store.s
                        // An ej result throws its cause, or a pk with a fixed message when the
                        // cause is null. An fj result reaches the check failure.
                        val sendResult = (actor.j as qf).i(message)
                        if (sendResult is ej) {
                            val cause = sendResult.a
                            throw cause ?: pk("Channel was closed normally")
                        }
                        if (sendResult !is fj) {
                            // Start the consumer only for the first pending message
                            if (((actor.k as mf0).i as AtomicInteger).getAndIncrement() == 0) {
                                // getAndIncrement returns the earlier count, so only the sender
                                // that sees 0 launches aj(actor, null, 7) on actor.h. Later
                                // senders only raise the count.
                                ex0.s(actor.h as rp, aj(actor, null, 7))
                            }
                            // label is set before waiting on ack, so the resumed value comes back
                            // unchanged through the label 1 branch.
                            label = 1
                            return ack.X(this)
                        }
                        jv0.k("Check failed.")
                    }
                    1 -> {
                        z42.z(result)
                        return result
                    }
                    else -> jv0.k("call to 'resume' before 'invoke' with coroutine")
                }
                return null
            }
            else -> return when (label) {
                0 -> {
                    z42.z(result)
                    // Runs the g71 wrapper around zl0, built from transcodeVideo and timeoutMs,
                    // through s on the receiver's c. Whatever s returns is returned as is,
                    // including the suspend marker, and label 1 returns the resumed result.
                    val dispatcher = (receiver as am0).c
                    val createMediaRecorder = zl0(captured as k71, argument as Long?, null)
                    label = 1
                    dispatcher.s(g71(createMediaRecorder, null, 1), this)
                }
                1 -> {
                    z42.z(result)
                    result
                }
                else -> {
                    jv0.k("call to 'resume' before 'invoke' with coroutine")
                    null
                }
            }
        }
    }
}
