package livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/** The pair of both sources' latest values (null before a first value), transformed on each change of either. */
fun <A, B, R> combine(first: LiveData<A>, second: LiveData<B>, transform: (Pair<A?, B?>) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        addSource(first) { value = transform(Pair(it, second.value)) }
        addSource(second) { value = transform(Pair(first.value, it)) }
    }

/** [compute]'s result, worked out again each time the LiveData becomes active; [post] hands it on with postValue. */
fun <T> computedLiveData(post: Boolean = false, compute: () -> T): LiveData<T> = object : LiveData<T>() {
    override fun onActive() {
        if (post) postValue(compute()) else value = compute()
    }
}
