/*
 * Stand-in for the Mono Android runtime's library, libmono-android.debug.so (the runtime is a host
 * program, not rebuilt): an empty shared library that the host loads before it starts the runtime,
 * whose Java side is the stand-in mono.android.Runtime. The build makes it in target/xa-sdk:
 *   gcc -shared -fPIC -o target/xa-sdk/libmono-android.debug.so stubs/monoruntime/mono-android.c
 */
