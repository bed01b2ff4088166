// Stand-in for the scorecard API at https://scorecard-api.example/prod/ : fight nights, cards, fights, fans' votes
// (published to MQTT topic /<env>/fights/<id>), scorecards, predictor, news, favourites, offers, IoT credentials, images.
import com.google.gson.*
import java.time.Instant

class Fighter(val id: Int, val first: String, val last: String, val age: Int, val won: Int, val drawn: Int, val lost: Int,
              val ko: Int, val rounds: Int, val height: Int, val reach: Int)
class Night(val id: Int, val sport: String, val day: Double, val venue: String, val coverage: String, val tv: String?)
class Fight(val id: Int, val night: Int, val a: Int, val b: Int, val status: String, val type: String, val weight: String,
            val rounds: Int, val current: Int?, val fought: Int?, val decision: String?, val winner: Int?,
            val cards: List<String>?, val crowd: List<String>?)
class Judge(val id: Int, val name: String)
class Prediction(val id: Int, val user: Int, val night: Int, var tiebreaker: Int, var picks: List<List<Any>>, var time: Instant = Instant.now())

object Scorecard {
    private lateinit var data: JsonObject
    private val fighters = HashMap<Int, Fighter>()
    private val nights = LinkedHashMap<Int, Night>()
    private val fights = LinkedHashMap<Int, Fight>()
    private val judges = ArrayList<Judge>()
    private val tokens = HashMap<String, Int>()
    /** fight id -> user id -> round -> [score a, score b]; seeded crowd voters have negative user ids. */
    private val votes = HashMap<Int, HashMap<Int, java.util.TreeMap<Int, List<Int>>>>()
    private val cardIds = HashMap<String, Int>()
    private val predictions = HashMap<String, Prediction>()
    private var nextId = 1

    fun load(d: JsonObject) {
        data = d
        gson.fromJson(d.a("fighters"), Array<Fighter>::class.java).forEach { fighters[it.id] = it }
        gson.fromJson(d.a("nights"), Array<Night>::class.java).forEach { nights[it.id] = it }
        gson.fromJson(d.a("fights"), Array<Fight>::class.java).forEach { f ->
            fights[f.id] = f
            f.crowd?.forEachIndexed { i, card -> card.forEachIndexed { r, c -> vote(f, -1 - i, r + 1, score(c)) } }
        }
        judges += gson.fromJson(d.a("judges"), Array<Judge>::class.java)
        d.a("predictions")?.forEach { p ->
            val o = p.asJsonObject
            val pr = Prediction(nextId++, o.i("user")!!, o.i("night")!!, o.i("tiebreaker")!!,
                o.a("picks")!!.map { pk -> pk.asJsonArray.let { listOf(it[0].asInt, it[1].asInt, it[2].asString) } })
            predictions["${pr.user}/${pr.night}"] = pr
        }
    }

    fun forget(user: Int) {
        tokens.values.removeIf { it == user }
        predictions.values.removeIf { it.user == user }
    }

    private fun score(c: Char) = when (c) { 'A' -> listOf(10, 9); 'B' -> listOf(9, 10); else -> listOf(10, 10) }
    private fun vote(f: Fight, user: Int, round: Int, s: List<Int>) {
        votes.getOrPut(f.id) { HashMap() }.getOrPut(user) { java.util.TreeMap() }[round] = s
    }

    /** Fans' view: % of votes scoring fighter a higher, % scoring b higher (one round, or all rounds when null). */
    private fun fansView(f: Fight, round: Int?): List<Int> {
        val all = votes[f.id]?.values?.flatMap { m -> m.filterKeys { round == null || it == round }.values } ?: listOf()
        if (all.isEmpty()) return listOf(0, 0)
        return listOf(all.count { it[0] > it[1] }, all.count { it[1] > it[0] }).map { Math.round(it * 100.0 / all.size).toInt() }
    }

    private fun fought(f: Fight) = when (f.status) { "finished" -> f.fought ?: f.rounds; "live" -> (f.current ?: 1) - 1; else -> 0 }
    private fun fightOf(s: String?) = s?.toIntOrNull()?.let { fights[it] } ?: fail(404, "Fight not found")
    private fun nightOf(s: String?) = s?.toIntOrNull()?.let { nights[it] } ?: fail(404, "Fight night not found")
    private fun fightsOf(n: Night) = fights.values.filter { it.night == n.id }
    private fun fightDate(f: Fight): String {
        val n = nights[f.night]!!
        return iso(dayAt(n.day, 45L * fightsOf(n).indexOf(f)))
    }

    /** 1 live, 2 upcoming, 3 finished, worked out from the night's fights. */
    private fun nightStatus(n: Night): Int {
        val st = fightsOf(n).map { it.status }.toSet()
        return when {
            st == setOf("finished") -> 3
            "live" in st || "finished" in st -> 1
            else -> 2
        }
    }

    private fun fighter(id: Int) = fighters[id]!!.let {
        mapOf("id" to it.id, "firstname" to it.first, "lastname" to it.last, "age" to it.age, "won" to it.won, "drawn" to it.drawn,
            "lost" to it.lost, "fights" to it.won + it.drawn + it.lost, "won_by_ko" to it.ko, "rounds" to it.rounds,
            "height" to it.height, "reach" to it.reach, "record" to ("W".repeat(it.won) + "D".repeat(it.drawn) + "L".repeat(it.lost)).takeLast(5)) // recent form, one W/D/L a bout
    }

    private fun fightModel(f: Fight): Map<String, Any?> {
        val a = fighters[f.a]!!
        val b = fighters[f.b]!!
        return mapOf("id" to f.id, "fightnight_id" to f.night, "status" to f.status, "type" to f.type, "venue" to nights[f.night]!!.venue,
            "decision" to (f.decision ?: ""), "winner_id" to f.winner, "fight_date" to fightDate(f), "weight_class" to f.weight,
            "rounds_scheduled" to f.rounds, "rounds_fought" to fought(f), "fans_view" to fansView(f, null),
            "fighter1_id" to a.id, "fighter1_firstname" to a.first, "fighter1_lastname" to a.last,
            "fighter1_won" to a.won, "fighter1_drawn" to a.drawn, "fighter1_lost" to a.lost,
            "fighter2_id" to b.id, "fighter2_firstname" to b.first, "fighter2_lastname" to b.last,
            "fighter2_won" to b.won, "fighter2_drawn" to b.drawn, "fighter2_lost" to b.lost)
    }

    private fun fightDetail(f: Fight) = mapOf("id" to f.id, "status" to f.status, "decision" to (f.decision ?: ""),
        "fight_date" to fightDate(f), "weight_class" to f.weight, "rounds_scheduled" to f.rounds,
        "current_round" to (if (f.status == "live") f.current else fought(f)), "rounds_fought" to fought(f), "winner_id" to f.winner,
        "fighter1" to fighter(f.a), "fighter2" to fighter(f.b), "judges" to judges.map { mapOf("id" to it.id, "name" to it.name) },
        "rounds" to (1..f.rounds).map { r ->
            mapOf("round" to r, "fans_view" to fansView(f, r), "scores" to (f.cards ?: listOf()).mapIndexedNotNull { j, card ->
                if (r <= minOf(card.length, fought(f))) mapOf("judge_id" to judges[j].id, "score" to score(card[r - 1])) else null
            })
        })

    private fun predictionModel(p: Prediction) = mapOf("id" to p.id, "user_id" to p.user.toString(), "fightnight_id" to p.night,
        "rounds_tie_breaker" to p.tiebreaker, "timestamps" to iso(p.time),
        "predictions" to p.picks.mapIndexed { i, pk ->
            val f = fights[pk[0] as Int]!!
            val m = fightModel(f)
            val done = f.status == "finished"
            mapOf("id" to p.id * 100 + i, "fight_id" to f.id, "winner_fighter_id" to pk[1], "result" to pk[2], "status" to f.status,
                "fight_date" to m["fight_date"], "rounds_scheduled" to f.rounds, "fighter1_id" to f.a, "fighter2_id" to f.b,
                "fighter1_firstname" to m["fighter1_firstname"], "fighter1_lastname" to m["fighter1_lastname"],
                "fighter2_firstname" to m["fighter2_firstname"], "fighter2_lastname" to m["fighter2_lastname"],
                "actual_result" to (if (done) f.decision else null), "actual_winner" to (if (done) f.winner ?: 0 else null),
                "actual_rounds" to fought(f).takeIf { it > 0 })
        })

    /** Reads and checks a PredictionSubmission: every fight of the night picked once, winner 0 (draw) or a fighter. */
    private fun submission(b: JsonObject, user: Int, isNew: Boolean): Res {
        val n = nightOf(b.s("fightnightId"))
        val key = "$user/${n.id}"
        if (isNew && key in predictions) fail(422, "You already have a prediction for this fight night")
        if (!isNew && key !in predictions) fail(404, "No prediction to update for this fight night")
        if (nightStatus(n) != 2) fail(422, "Predictions are closed: this fight night has started")
        val card = fightsOf(n)
        val tb = b.i("round")?.takeIf { it in 0..card.sumOf { it.rounds } } ?: fail(422, "Total rounds must be between 0 and ${card.sumOf { it.rounds }}")
        val picks = (b.a("fights") ?: JsonArray()).map { e ->
            val o = e.asJsonObject
            val f = card.firstOrNull { it.id == o.i("fightId") } ?: fail(422, "Fight ${o.s("fightId")} is not on this card")
            val w = o.i("winnerFighterId")?.takeIf { it == 0 || it == f.a || it == f.b } ?: fail(422, "Pick a winner for fight ${f.id}")
            val res = o.s("result") ?: ""
            if (res !in setOf("ko", "pd") && !(w == 0 && res == "")) fail(422, "Pick a method for fight ${f.id}")
            listOf<Any>(f.id, w, res)
        }
        if (picks.map { it[0] }.toSet().size != picks.size || picks.size != card.size) fail(422, "Pick every fight on the card once")
        predictions[key]?.let { it.tiebreaker = tb; it.picks = picks; it.time = Instant.now() }
            ?: Prediction(nextId++, user, n.id, tb, picks).let { predictions[key] = it }
        return Res(200, msg(if (isNew) "Prediction saved" else "Prediction updated"))
    }

    private fun window(days: JsonArray?, now: Instant = Instant.now()) =
        days == null || (dayAt(days[0].asDouble) <= now && now < dayAt(days[1].asDouble))

    fun route(r: Req): Res {
        val p = r.path
        val b = r.body
        val base = "https://$SC_HOST/${r.env}/"
        val user = r.auth?.let { tokens[it] }?.takeIf { it in Auth.accounts }
        fun user() = user ?: fail(401, "Unauthorized: sign in again")
        return when (r.method + " " + p.firstOrNull() + (if (p.size > 1 && p[0] != "images") "/" else "")) {
            "GET newsfeed" -> Res(200, mapOf("responseCode" to 200, "message" to "OK", "data" to data.a("news")!!.map { it.asJsonObject }
                .filter { window(it.a("days")) }.sortedBy { it.i("order") }.map {
                    val d = it.a("days")!!
                    mapOf("id" to it.s("id"), "type" to it.s("type"), "order" to it.i("order"), "isValid" to true,
                        "start" to iso(dayAt(d[0].asDouble)), "end" to iso(dayAt(d[1].asDouble)),
                        "bgImgURL" to "${base}images/news/${it.s("id")}.png", "bgImgDimension" to mapOf("width" to "750", "height" to "422"),
                        "borderColor" to it.s("border"), "internal" to (it.get("internal")?.asBoolean ?: false),
                        "data" to mapOf("link" to it.s("link"), "title" to it.s("title"), "subtitle" to it.s("subtitle"),
                            "smallIconImg" to "${base}images/icons/${it.s("type")}.png"))
                }))
            "GET favourites" -> Res(200, mapOf("responseCode" to 200, "message" to "OK", "data" to data.a("favourites")!!.map {
                val o = it.asJsonObject
                mapOf("title" to o.s("title"), "url" to o.s("url"), "image" to "${base}images/favourites/${enc(o.s("title")!!.lowercase().replace(' ', '-'))}.png")
            }))
            "GET offers" -> {
                val bms = data.a("bookmakers")!!.associate { it.asJsonObject.let { o -> o.s("id") to o } }
                val live = data.a("offers")!!.map { it.asJsonObject }.filter { window(it.a("days")) }
                Res(200, mapOf("http_code" to 200, "message" to "OK", "payload" to listOf("freebets", "specialOffers", "casinoOffers").associate { kind ->
                    kind.replace(Regex("[A-Z]")) { "_" + it.value.lowercase() } to live.filter { it.s("kind") == kind }.map { o ->
                        val bm = bms[o.s("bm")]!!
                        val name = bm.s("name")!!
                        val d = o.a("days")!!
                        mapOf("id" to o.s("id"), "created_by" to "stub", "updated_by" to "stub", "deleted" to false,
                            "created_at" to dayAt(d[0].asDouble).toEpochMilli(), "updated_at" to dayAt(d[0].asDouble).toEpochMilli(),
                            "starts_at" to dayAt(d[0].asDouble).toEpochMilli(), "expires_at" to dayAt(d[1].asDouble).toEpochMilli(),
                            "meta" to mapOf("title" to o.s("title"), "terms_and_conditions" to o.s("terms"), "asset_type" to "offer", "category" to kind,
                                "links" to mapOf("oc" to "https://offers.example/${o.s("id")}"), "default_on" to mapOf("oc" to true)),
                            "bookmaker" to mapOf("id" to bm.s("id"), "name" to name, "legacy_i_d" to bm.i("legacy"),
                                "name_cleansed" to name.lowercase().replace(" ", ""), "deleted" to false, "active_on_brand" to mapOf("oc" to true),
                                "branding" to mapOf("primary" to bm.a("primary"), "text" to bm.a("text"), "secondary" to bm.a("primary"),
                                    "button" to mapOf("primary" to bm.a("text"), "text" to bm.a("primary")))))
                    }
                }))
            }
            "GET fightnights/" -> {
                val list = nights.values.filter { it.sport == p[1] }.sortedBy { it.day }
                if (p[1] !in setOf("boxing", "mma")) fail(404, "Unknown sport ${p[1]}")
                Res(200, mapOf("fightnights" to list.map {
                    mapOf("id" to it.id, "date" to iso(dayAt(it.day)), "venue" to it.venue, "type" to it.sport, "coverage" to it.coverage,
                        "status" to nightStatus(it), "tv_channel" to it.tv)
                }))
            }
            "GET fightcard/" -> Res(200, mapOf("fights" to fightsOf(nightOf(p[1])).map { fightModel(it) }))
            "GET fight/" -> Res(200, fightDetail(fightOf(p[1])))
            "GET scorecard/" -> {
                val u = user()
                val f = fightOf(p[1])
                val mine = votes[f.id]?.get(u) ?: fail(404, "You have not scored this fight yet")
                Res(200, mapOf("id" to cardIds["$u/${f.id}"], "fight_id" to f.id, "scores" to mine.map { mapOf("round" to it.key, "score" to it.value) }))
            }
            "POST vote/" -> {
                val u = user()
                val f = fightOf(p[1])
                if (b.i("fight_id")?.let { it != f.id } == true) fail(422, "fight_id does not match the URL")
                val round = b.i("round") ?: fail(422, "round is missing")
                val s = b.a("prediction")?.map { it.asInt } ?: listOf()
                if (s.size != 2 || s.any { it !in 0..10 }) fail(422, "prediction must be two scores from 0 to 10")
                if (f.status == "upcoming") fail(422, "Scoring opens when the fight starts")
                if (round !in 1..f.rounds || (f.status == "live" && round > (f.current ?: 0))) fail(422, "Round $round cannot be scored yet")
                vote(f, u, round, s)
                cardIds.getOrPut("$u/${f.id}") { nextId++ }
                val fv = fansView(f, round)
                Mqtt.publish("/${r.env}/fights/${f.id}", gson.toJson(mapOf("type" to "fans_view_changed", "data" to mapOf("round" to round, "fans_view" to fv))))
                Res(200, mapOf("message" to "Score saved", "fight_id" to f.id, "round" to round, "prediction" to s, "fans_view" to fv))
            }
            "GET credentials" -> Res(200, """{"iotaccesskey":"STUBACCESSKEY","iotsecretkey":"stub-secret-key","iotendpoint":"stub-ats.iot.eu-west-1.amazonaws.com","iotregion":null}""")
            "POST oddschanger/" -> {
                if (p[1] != "login") fail(404, "Not found")
                val u = b.s("token")?.let { Auth.tokens[it] } ?: fail(401, "Sign-in token is not valid")
                val t = token("sc")
                tokens[t] = u
                Res(200, mapOf("message" to "OK", "token" to t, "userid" to u))
            }
            "GET predictors/" -> {
                user()
                Res(200, mapOf("predictors" to fightsOf(nightOf(p[1])).map {
                    mapOf("fight_id" to it.id, "rounds_scheduled" to it.rounds, "fighter1" to fighter(it.a), "fighter2" to fighter(it.b))
                }))
            }
            "GET prediction/" -> {
                val pr = predictions["${user()}/${nightOf(p[1]).id}"] ?: fail(404, "You have not made a prediction for this fight night")
                Res(200, mapOf("prediction" to predictionModel(pr)))
            }
            "POST prediction" -> submission(b, user(), true)
            "PUT prediction" -> submission(b, user(), false)
            "GET images" -> if (p.size == 3 && p[2].endsWith(".png")) Res(200, png(p[1] + "/" + p[2])) else fail(404, "No such image")
            else -> fail(404, "No such scorecard endpoint: ${r.method} ${p.joinToString("/")}")
        }
    }
}
