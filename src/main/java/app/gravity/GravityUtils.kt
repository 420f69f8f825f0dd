/*
 * Gathers helpers: the class answers construct and accept, and its companion holds utilities, with
 * no fields of their own, for JSON change checks, number bucketing, reflection, WebView feature
 * lookup and set building. accept casts its arguments to a RemoteClient and a
 * TaskCompletionSource. It then wraps the task in a TaskCallback binder and sends it to the
 * client's RemoteService with transaction code 6.
 */
package app.gravity

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.WebViewFeatureInternal
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.b_2
import com.google.android.gms.common.api.l_2
import com.google.android.gms.common.api.internal.n_2
import com.google.android.gms.common.api.internal.o_2
import com.google.android.gms.internal.auth.c2_2
import com.google.android.gms.internal.auth.MemoizingSupplier
import com.google.android.gms.internal.auth.SerializableMemoizingSupplier
import com.google.android.gms.tasks.TaskCompletionSource
import construct.GenericContainer
import construct.ObjectConstructor
import dev.peldenex.gravity.R
import notifier.InAppNotifier
import org.json.JSONObject
import remote.ParcelSupport
import remote.RemoteClient
import remote.RemoteService
import remote.TaskCallback
import store.DataUpdater
import store.MigrationBlock
import java.io.Serializable
import java.util.Collections
import java.util.HashSet
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.abs
import kotlin.reflect.KClass

open class GravityUtils : o_2,
     InAppNotifier,
    ObjectConstructor,
    n_2 {
    override fun a() {
    }

    override fun b() {
    }

    override fun construct(): Any {
        return GenericContainer<Any>()
    }

    override fun accept(client: Any, completion: Any) {
        val gmsClient = client as RemoteClient
        val task = completion as TaskCompletionSource<Any>
        val callback = TaskCallback(task)
        val service = gmsClient.service as RemoteService
        val parcel = service.obtainParcel()
        // loads the parcel helper before the binder is written
        val marker = ParcelSupport.marker
        parcel.writeStrongBinder(callback)
        service.transact(6, parcel)
    }
    open fun onFlagChanged(
        z: Boolean
    ) {
    }

    open fun onEnabledChanged(
        z: Boolean
    ) {
        throw NullPointerException()
    }

    open fun onIntChanged(
        valueInt: Int
    ) {
        throw NullPointerException()
    }

    open fun onCodeChanged(
        code: Int,
    ) {
        throw NullPointerException()
    }    companion object {
        /**
         * Runs updater.update with a MigrationBlock holding list and an empty cleanUps list, then
         * runs every cleanup left in that list, in order, even after one fails; e.g. cleanups
         * failing with E1 then E2 end by throwing E1 with E2 suppressed.
         */
        suspend fun invokeAllSuspend(list: List<*>, updater: DataUpdater) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            updater.update(MigrationBlock(list, cleanUps, null))

            // Finally, dispose everything
            // All exceptions which occur during disposal are composed into single one.
            var exception: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (ex: Throwable) {
                    if (exception == null) {
                        exception = ex
                    } else {
                        exception.addSuppressed(ex)
                    }
                }
            }
            if (exception != null) throw exception
        }

        @JvmStatic
        fun isStringChanged(before: JSONObject, now: JSONObject, key: String): Boolean {
            // A missing key reads as null, so a key present on one side only counts as changed,
            // e.g. {k:"x"} against {} gives true; two missing keys give false.
            val a = before.optString(key, null)
            val b = now.optString(key, null)
            return a != b
        }

        /**
         * l_2 is chosen when resolution is set and plain b_2 otherwise; both are returned as b_2.
         */
        fun Status.toApiException(): b_2 {
            return when {
                (this.resolution != null) -> l_2(this)
                else -> b_2(this)
            }
        }

        fun KClass<*>.toWrapperClass(): Class<*> {
            // Primitive Java classes are swapped for their boxed wrappers, e.g. Int::class, whose
            // Java class is int, gives java.lang.Integer and void gives Void; other classes pass
            // through unchanged.
            val clazz = (this as ClassBasedDeclarationContainer).jClass
            return when {
                !clazz.isPrimitive -> clazz
                else -> when (clazz.name) {
                    "int" -> Int::class.javaObjectType
                    "boolean" -> Boolean::class.javaObjectType
                    "float" -> Float::class.javaObjectType
                    "long" -> Long::class.javaObjectType
                    "double" -> Double::class.javaObjectType
                    "void" -> Void::class.java
                    "short" -> Short::class.javaObjectType
                    "char" -> Char::class.javaObjectType
                    "byte" -> Byte::class.javaObjectType

                    else -> clazz
                }
            }
        }

        fun isFeatureSupported(feature: String): Boolean {
            // loads WebViewFeatureInternal, whose features fill ApiFeature.values()
            val firstFeature = WebViewFeatureInternal.VISUAL_STATE_CALLBACK

            val matches = HashSet<ApiFeature>()

            // Several ApiFeature entries may share one public name, so all matches are collected
            // and one supported match makes the result true; a name with no match throws rather
            // than returning false.
            for (candidate in Collections.unmodifiableSet(ApiFeature.values())) {
                if (candidate.publicFeatureName == feature) {
                    matches.add(candidate)
                }
            }

            if (matches.isEmpty()) {
                throw RuntimeException("Unknown feature $feature")
            }

            return matches.any { obj: ApiFeature -> obj.isSupported }
        }

        /**
         * MemoizingSupplier and SerializableMemoizingSupplier are returned as they are. Other
         * Serializable values are wrapped in SerializableMemoizingSupplier, and the rest are stored
         * in a new MemoizingSupplier's a.
         */
        fun c2_2.asSerializable(): c2_2 {
            return when {
                this !is MemoizingSupplier -> when {
                    this is SerializableMemoizingSupplier -> this
                    this is Serializable -> SerializableMemoizingSupplier(this)
                    else -> MemoizingSupplier().apply { a = this@asSerializable }
                }

                else -> this
            }
        }

        /**
         * Half-open ranges: below 0 gives -1, [0,1) gives 0, [1,5) gives 1, [5,10) gives 2,
         * [10,20) gives 3 and 20 or more gives 4, e.g. 7.5 gives 2; NaN fails each test and gives
         * 4.
         */
        @JvmStatic
        fun bucketSmall(x: Double): Int = when {
            (x < 0.0) -> -1
            (x < 1.0) -> 0
            (x < 5.0) -> 1
            (x < 10.0) -> 2
            else -> if (x < 20.0) 3 else 4
        }
        /**
         * Missing or non-numeric values read as -1.0, and a negative side counts as changed on any
         * difference, so two missing keys are unchanged. If either value is below 1 the test is an
         * absolute step of 1, e.g. 0.5 to 1.4 is unchanged; otherwise both are at least 1, so the
         * ratio never divides by zero, and 2 to 3 is changed while 2 to 2.9 is not.
         */
        @JvmStatic
        fun isNumberChanged(before: JSONObject, now: JSONObject, key: String): Boolean {
            val a = before.optDouble(key, -1.0)
            val b = now.optDouble(key, -1.0)
            return when {
                (a < 0.0) -> a != b
                (b < 0.0) -> a != b
                (a < 1.0) || (b < 1.0) -> {
                    abs(a - b) >= 1.0
                }

                else -> (if (a > b) a / b else b / a) >= 1.5 // defined: changed by 50%
            }
        }

        /**
         * relayProtocol wins: when it is present, localAddress is returned whatever remoteType
         * says; otherwise remoteAddress is returned only for remoteType "relay". A missing address
         * key still yields null.
         */
        @JvmStatic
        fun getRelayAddress(browseState: JSONObject): String? {
            return if (browseState.has("relayProtocol")) {
                browseState.optString("localAddress", null)
            } else if ("relay" == browseState.optString("remoteType", null)) {
                browseState.optString("remoteAddress", null)
            } else {
                null
            }
        }

        /**
         * Like bucketSmall on wider ranges: below 0 gives -1, [0,50) gives 0, [50,150) gives 1,
         * [150,400) gives 2 and the rest give 3, e.g. 200 gives 2; NaN gives 3.
         */
        @JvmStatic
        fun bucketLarge(y: Double): Int = when {
            (y < 0.0) -> -1
            (y < 50.0) -> 0
            (y < 150.0) -> 1
            (y < 400.0) -> 2
            else -> 3
        }

        /**
         * Replaces any owner already tagged on this view under that id.
         */
        fun View.setSavedStateOwner(owner: SavedStateRegistryOwner) {
            setTag(R.id.view_tree_saved_state_registry_owner, owner)
        }

        /**
         * No elements give an empty set and one gives an immutable singleton that may hold null;
         * more go into a LinkedHashSet that keeps first-seen order and drops repeats, e.g.
         * ("a","b","a") gives [a, b].
         */
        fun setOfElements(vararg elements: Any?): Set<Any?> {
            return when (elements.size) {
                0 -> emptySet()
                1 -> Collections.singleton(elements[0])
                else -> linkedSetOf(*elements)
            }
        }
    }
}
