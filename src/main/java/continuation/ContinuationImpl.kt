package continuation

abstract class ContinuationImpl(
    completion: r2.d<Any?>?,
    val _context: r2.i_2?
) : BaseContinuationImpl(completion) {

    constructor(completion: r2.d<Any?>?) : this(completion, completion?.g())

    override fun g(): r2.i_2 = _context!!

    @Transient
    var intercepted: r2.d<Any?>? = null

    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            // The interceptor must be present in the context
            g().k(r2.e_2.c)!!
            val dispatched = intercepted as M2.f
            // Wait while the reusable continuation is still claimed
            while (M2.f.j.get(dispatched) === M2.a_2.c) {
            }
            (M2.f.j.get(dispatched) as? H2.f)?.o()
        }
        this.intercepted = CompletedContinuation
    }
}
