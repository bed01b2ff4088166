// Stand-in for the user (auth) API at https://user-api.sample-backend.example/prod/ : accounts, tokens,
// profile, passwords, Facebook and Twitter sign-in. Answers are HTTP 200 with "code" 0..6 as the app expects.
import com.google.gson.*
import java.time.LocalDate
import java.time.Period

class Account(val id: Int, var email: String, var password: String?, var firstname: String, var lastname: String,
              var dob: String?, var country: String?, var brand: String?, var optins: JsonObject?, var favourites: JsonArray?)

/** A social identity waiting for completeRegistration (code 5) under a temporary token. */
class Pending(val provider: String, val email: String)

class TwitterRequest(val callback: String, var verifier: String? = null, var email: String? = null)

object Auth {
    val accounts = LinkedHashMap<Int, Account>()
    val tokens = HashMap<String, Int>()
    private val pending = HashMap<String, Pending>()
    private val identities = mapOf("facebook" to HashMap<String, Int>(), "twitter" to HashMap<String, Int>())
    private val twRequests = HashMap<String, TwitterRequest>()
    private val twAccess = HashMap<String, Pair<String, String>>() // access token -> (secret, twitter e-mail)
    val reminders = ArrayList<String>()
    private var nextId = 5000

    fun load(data: JsonObject) {
        gson.fromJson(data.a("users"), Array<Account>::class.java).forEach { accounts[it.id] = it }
        for ((p, ids) in identities) data.o(p)?.entrySet()?.forEach { ids[it.key.lowercase()] = it.value.asInt }
    }

    private fun code(c: Int, m: String, vararg extra: Pair<String, Any?>) = Res(200, linkedMapOf("code" to c, "message" to m, *extra))
    private fun bad(c: Int, m: String): Nothing = throw Fail(code(c, m))
    private fun byEmail(e: String?) = accounts.values.firstOrNull { it.email.equals(e?.trim(), true) }

    private fun signIn(a: Account): Res {
        val t = token("ua")
        tokens[t] = a.id
        return code(0, "Signed in", "token" to t, "firstname" to a.firstname, "userid" to a.id.toString())
    }

    private fun checkName(n: String?, what: String) = n?.trim()?.takeIf { it.length in 1..40 } ?: bad(3, "Please enter a valid $what")
    private fun checkEmail(e: String?) = e?.trim()?.takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: bad(3, "Please enter a valid e-mail address")
    private fun checkPassword(p: String?) = p?.takeIf { it.trim().length in 5..30 } ?: bad(3, "Passwords must be 5 to 30 characters")
    private fun checkDob(d: String?): String {
        val date = try { LocalDate.parse(d) } catch (e: Exception) { bad(3, "Date of birth must be yyyy-MM-dd") }
        if (Period.between(date, LocalDate.now()).years < 18) bad(3, "You must be 18 or over")
        return d!!
    }

    fun route(r: Req): Res {
        val b = r.body
        val me = r.auth?.let { tokens[it] }?.let { accounts[it] }
        fun user() = me ?: bad(6, "Unauthorized: sign in again")
        return when (r.method + " " + r.path.joinToString("/")) {
            "POST login" -> {
                val a = byEmail(b.s("email")) ?: bad(2, "No account found for that e-mail address")
                if (a.password == null || a.password != b.s("password")) bad(3, "Incorrect e-mail address or password")
                signIn(a)
            }
            "POST register" -> register(b, null)
            "POST completeRegistration" -> {
                val p = r.auth?.let { pending[it] } ?: bad(6, "Unauthorized: registration token missing or expired")
                register(b, p).also { if ((it.body as Map<*, *>)["code"] == 0) pending.remove(r.auth) }
            }
            "POST logout" -> { r.auth?.let { tokens.remove(it) }; code(0, "Signed out") }
            "POST password" -> {
                val a = byEmail(b.s("email")) ?: bad(2, "No account found for that e-mail address")
                reminders.add(a.email)
                println("password reminder for ${a.email} (brand ${b.s("brand")}, source ${b.s("source")})")
                code(0, "Password reminder sent")
            }
            "PUT password" -> {
                val a = user()
                if (a.password != null && a.password != b.s("oldpassword")) bad(3, "Your current password is incorrect")
                a.password = checkPassword(b.s("newpassword"))
                code(0, "Password updated")
            }
            "GET user" -> user().let {
                code(0, "OK", "profile" to mapOf("firstname" to it.firstname, "lastname" to it.lastname, "email" to it.email,
                    "dob" to it.dob, "country" to it.country, "brand" to it.brand, "optins" to it.optins, "favourites" to (it.favourites ?: JsonArray())))
            }
            "PUT user" -> {
                val a = user()
                val email = checkEmail(b.s("email") ?: a.email)
                if (byEmail(email).let { it != null && it !== a }) bad(4, "That e-mail address is already in use")
                val first = checkName(b.s("firstname") ?: a.firstname, "first name")
                val last = checkName(b.s("lastname") ?: a.lastname, "last name")
                a.dob = b.s("dob")?.let { checkDob(it) } ?: a.dob
                a.email = email; a.firstname = first; a.lastname = last
                b.s("country")?.let { a.country = it }
                b.s("brand")?.let { a.brand = it }
                b.o("optins")?.let { a.optins = it }
                b.a("favourites")?.let { a.favourites = it }
                tokens.remove(r.auth)
                val t = token("ua")
                tokens[t] = a.id
                code(0, "Profile updated", "token" to t)
            }
            "DELETE user" -> {
                val a = user()
                if (a.password != null && a.password != b.s("password")) bad(3, "Password invalid")
                accounts.remove(a.id)
                tokens.values.removeIf { it == a.id }
                identities.values.forEach { ids -> ids.values.removeIf { it == a.id } }
                Scorecard.forget(a.id)
                code(0, "Account deleted")
            }
            "POST twitterLoginToken" -> {
                val cb = b.s("oauth_callback")?.ifBlank { null } ?: bad(5, "oauth_callback is missing")
                // The request token is minted locally and never sent to Twitter, whereas in
                // Twitter's OAuth 1.0a sign-in the request token is issued by Twitter itself.
                val rt = token("twreq")
                twRequests[rt] = TwitterRequest(cb)
                // The returned URL points at this stub's own twitter/authorize route on the auth
                // host rather than at Twitter's authorise page, so the whole sign-in round trip
                // stays inside the stub.
                code(0, "OK", "url" to "https://$AUTH_HOST/${r.env}/twitter/authorize?oauth_token=$rt&oauth_callback=${enc(cb)}")
            }
            // Stands in for Twitter's authorise page: the user "approves" at once and is sent to the callback.
            // ?user=<e-mail> picks the Twitter identity; without it the first seeded one signs in.
            "GET twitter/authorize" -> {
                val rt = r.query["oauth_token"] ?: ""
                val tr = twRequests[rt] ?: fail(404, "Unknown oauth_token")
                tr.verifier = token("twver")
                tr.email = (r.query["user"] ?: identities["twitter"]!!.keys.firstOrNull() ?: "twitter-user@example.com").lowercase()
                val sep = if ('?' in tr.callback) '&' else '?'
                Res(302, null, mapOf("Location" to "${tr.callback}${sep}oauth_token=${enc(rt)}&oauth_verifier=${enc(tr.verifier!!)}"))
            }
            "POST social" -> social(b)
            else -> fail(404, "No such auth endpoint: ${r.method} ${r.path.joinToString("/")}")
        }
    }

    private fun register(b: JsonObject, p: Pending?): Res {
        val first = checkName(b.s("firstname"), "first name")
        val last = checkName(b.s("lastname"), "last name")
        val email = checkEmail(b.s("email") ?: p?.email)
        val dob = checkDob(b.s("dob"))
        val pw = if (p == null || !b.s("password").isNullOrBlank()) checkPassword(b.s("password")) else null
        val optins = b.o("optins")
        if (optins?.get("terms")?.asBoolean == false) bad(3, "Please accept the terms and conditions")
        if (byEmail(email) != null) bad(4, "That e-mail address is already in use")
        val a = Account(++nextId, email, pw, first, last, dob, null, b.s("brand"), optins, null)
        accounts[a.id] = a
        p?.let { identities[it.provider]!![it.email] = a.id }
        return signIn(a)
    }

    /** Sign-in for a social identity: known -> 0, e-mail has a password account -> 4 (link), else 5 (complete profile). */
    private fun identity(provider: String, email: String, oauth: String, secret: String?): Res {
        identities[provider]!![email]?.let { accounts[it] }?.let { return signIn(it) }
        if (byEmail(email) != null)
            return code(4, "An account with this e-mail address already exists", "email" to email, "oauthtoken" to oauth, "oauthsecret" to secret)
        val t = token("tmp")
        pending[t] = Pending(provider, email)
        val parts = email.substringBefore('@').split('.', '_', '-').map { it.replaceFirstChar(Char::uppercase) }
        return code(5, "Please complete your profile", "token" to t,
            "profile" to mapOf("firstname" to parts[0], "lastname" to parts.drop(1).joinToString(" ").ifEmpty { null }, "email" to email))
    }

    private fun social(b: JsonObject): Res {
        val linking = b.has("password")
        val provider = b.s("provider")
        val (email, oauth, secret) = when (provider) {
            // The Facebook stand-in hands out access tokens of the form fb-<e-mail>.
            "facebook" -> {
                val t = b.s("token") ?: ""
                val e = t.removePrefix("fb-").lowercase()
                // The token is checked only by its prefix, and the e-mail is read out of the token
                // itself; no call to Facebook verifies it, as a real Facebook access token would
                // need.
                if (!t.startsWith("fb-") || '@' !in e) bad(1, "Facebook token is not valid")
                Triple(e, t, null)
            }
            "twitter" -> if (linking) {
                val t = b.s("token") ?: ""
                val (s, e) = twAccess[t] ?: bad(1, "Twitter token is not valid")
                if (s != b.s("token_secret")) bad(1, "Twitter token secret is not valid")
                Triple(e, t, s)
            } else {
                val rt = b.s("oauth_token") ?: ""
                val tr = twRequests[rt]
                // Only the verifier stored by twitter/authorize is compared here; in Twitter's
                // flow the request token and verifier are exchanged with Twitter for the access
                // token, and no such exchange happens in this stub.
                if (tr?.verifier == null || tr.verifier != b.s("oauth_verifier")) bad(1, "Twitter authorisation failed, please try again")
                twRequests.remove(rt)
                // The access token and secret are random local values recorded in twAccess, where
                // Twitter would issue them; only tokens minted here can pass the linking branch
                // above.
                val at = token("twat")
                val s = token("twsec")
                twAccess[at] = s to tr.email!!
                Triple(tr.email!!, at, s)
            }
            else -> bad(3, "Unknown provider $provider")
        }
        if (!linking) return identity(provider, email, oauth, secret)
        val a = byEmail(email) ?: bad(2, "No account found for $email")
        if (a.password == null || a.password != b.s("password")) bad(3, "Incorrect password")
        identities[provider]!![email] = a.id
        return signIn(a)
    }
}
