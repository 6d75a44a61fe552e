package xf

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

// Base type of the Handler-backed main dispatchers in this package
@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
sealed class e_2 : MainCoroutineDispatcher(), Delay
