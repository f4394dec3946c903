/*
 * Checks the static matching and parsing rules of Sports, each against small inputs with known
 * answers. They cover football competition names, the fixture, guide and broadcaster feeds, and
 * sports detected from listings and programmes. They also cover team-name matching, club and team
 * channels, broadcaster keys and regions, and unassigned provider slots.
 */
package com.braveren.player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {
    /**
     * The league is left empty so only the league id can identify the competition; the event id
     * stays null.
     */
    static Sports.Event fixture(String home, String away, String leagueId) {
        Sports.Event event = new Sports.Event();
        event.home = home; event.away = away; event.leagueId = leagueId; event.league = "";
        return event;
    }

    @Test public void competitionsAndFixtureFeed() throws Exception {
        // Id 4329 gives "Championship" whatever the name. Id 1 falls back to the name, so "English
        // League 1" gives "League 1", and "Unlisted Cup" gives an empty string.
        assertEquals("Championship", Sports.footballCompetition("4329", "anything"));
        assertEquals("League 1", Sports.footballCompetition("1", "English League 1"));
        assertEquals("World Cup", Sports.footballCompetition("5518", ""));
        assertEquals("", Sports.footballCompetition("1", "Unlisted Cup"));

        // Five entries go in. The repeated id 2 and the empty id are dropped, leaving three,
        // expected in the order 3, 2, 1.
        List<Sports.Event> events = Sports.parse("{\"events\":["
                + "{\"idEvent\":\"1\",\"strHomeTeam\":\"A\",\"strAwayTeam\":\"B\",\"strStatus\":\"FT\",\"strTimestamp\":\"2026-12-17T12:00:00\",\"intHomeScore\":\"2\",\"intAwayScore\":\"1\"},"
                + "{\"idEvent\":\"2\",\"strEvent\":\"C v D\",\"strStatus\":\"NS\",\"dateEvent\":\"2026-12-17\",\"strTime\":\"20:00\",\"idLeague\":\"4328\"},"
                + "{\"idEvent\":\"3\",\"strEvent\":\"E v F\",\"strStatus\":\"2H\",\"strTimestamp\":\"2026-12-17T21:00:00+00:00\"},"
                + "{\"idEvent\":\"2\",\"strEvent\":\"repeat\"},{\"idEvent\":\"\",\"strEvent\":\"no id\"}]}");
        assertEquals(3, events.size());
        assertEquals("3", events.get(0).id);
        assertTrue(events.get(0).live);
        // Entry 2 has no league name, only id 4328, and is expected to be named Premier League.
        assertEquals("Premier League", events.get(1).league);
        // Entry 2's start is built from dateEvent plus strTime, for example "2026-12-17" and
        // "20:00", read as UTC.
        assertEquals(Sports.parseUtc("2026-12-17T20:00"), events.get(1).start);
        // Entry 1 has no strEvent, so its title comes from the teams as "A v B". Its scores become
        // "2 – 1" with an en dash.
        assertEquals("A v B", events.get(2).title);
        assertEquals("2 – 1", events.get(2).score);
        assertTrue(events.get(2).finished);
        // A null events array gives an empty list, while a feed with no events key at all throws.
        assertTrue(Sports.parse("{\"events\":null}").isEmpty());
        assertThrows(Exception.class, () -> Sports.parse("{\"results\":[]}"));
    }

    @Test public void tvScheduleAndBroadcasters() throws Exception {
        // The TV row for id 9 matches no listed event, so it becomes an event of its own, with
        // teams split on " vs. ". At 18:00 it is expected before event 1 at 20:00. Event 1's two
        // identical Alpha rows are expected to merge into one "Alpha · Canada".
        List<Sports.Event> guide = Sports.parseGuide("{\"events\":[{\"idEvent\":\"1\",\"strEvent\":\"A v B\",\"strTimestamp\":\"2026-12-17T20:00:00\"}],"
                + "\"tvevents\":[{\"idEvent\":\"1\",\"strChannel\":\"Alpha\",\"strCountry\":\"Canada\"},{\"idEvent\":\"1\",\"strChannel\":\"Alpha\",\"strCountry\":\"Canada\"},"
                + "{\"idEvent\":\"9\",\"strEvent\":\"Hull City vs. Stoke City\",\"dateEvent\":\"2026-12-17\",\"strTime\":\"18:00:00\",\"strChannel\":\"Beta\"}]}");
        assertEquals(List.of("9", "1"), List.of(guide.get(0).id, guide.get(1).id));
        assertEquals(List.of("Alpha · Canada"), guide.get(1).broadcasters);
        assertEquals("Hull City", guide.get(0).home);
        assertEquals("Stoke City", guide.get(0).away);
        assertEquals(List.of("Beta"), guide.get(0).broadcasters);

        // A duplicate row collapses and a row with an empty channel is dropped. A row without a
        // country is expected to give the channel name alone.
        assertEquals(List.of("Alpha · UK", "Beta"), Sports.parseBroadcasters("{\"tvevent\":[{\"strChannel\":\"Alpha\",\"strCountry\":\"UK\"},"
                + "{\"strChannel\":\"Alpha\",\"strCountry\":\"UK\"},{\"strChannel\":\"Beta\"},{\"strChannel\":\"\"}]}"));
        assertTrue(Sports.parseBroadcasters("{\"tvevent\":null}").isEmpty());
        assertThrows(Exception.class, () -> Sports.parseBroadcasters("{\"events\":[]}"));
    }

    @Test public void sportsOfListingsAndProgrammes() {
        // The expected sport indices are 2 for the rugby title, 4 for F1 and 0 for a match in EPL.
        // A title with category Movies is expected to give -1.
        assertEquals(2, Sports.listingSport("Rugby World Cup", ""));
        assertEquals(4, Sports.listingSport("Sky Sports F1", ""));
        assertEquals(0, Sports.listingSport("Arsenal v Chelsea", "EPL"));
        assertEquals(-1, Sports.listingSport("Wonderful Atpx", "Movies"));

        // "Live:" marks a live programme, but "Live highlights" does not, and neither does
        // "Delivery", which only contains the letters.
        assertTrue(Sports.liveProgramme("Live: A v B"));
        assertFalse(Sports.liveProgramme("Live highlights"));
        assertFalse(Sports.liveProgramme("Delivery"));

        // Arsenal v Chelsea is in league 4328, which is expected to count for sport 0, while
        // Celtic v Rangers in league 999 is not.
        List<Sports.Event> fixtures = List.of(fixture("Arsenal", "Chelsea", "4328"), fixture("Celtic", "Rangers", "999"));
        assertTrue(Sports.programmeForSport("Live Cricket", "Channel", "", 1, fixtures));
        assertTrue(Sports.programmeForSport("Live now", "Sky Sports Cricket", "", 1, fixtures));
        assertTrue(Sports.programmeForSport("Arsenal v Chelsea", "Channel", "", 0, fixtures));
        assertFalse(Sports.programmeForSport("Celtic v Rangers", "Channel", "", 0, fixtures));
        assertFalse(Sports.programmeForSport("Live Cricket Review", "Channel", "", 1, fixtures));

        // The date after "@" must be the given day, for example Mar 5 against 2026-03-05. A title
        // without "@" is expected to pass.
        assertTrue(Sports.listingDateMatches("A v B @ Mar 5 7:30 PM", "2026-03-05"));
        assertFalse(Sports.listingDateMatches("A v B @ Mar 6 7:30 PM", "2026-03-05"));
        assertTrue(Sports.listingDateMatches("A v B", "2026-03-05"));
    }

    @Test public void teamNamesAliasesAndChannels() {
        // Accents, punctuation and case are expected to be stripped, so "Atlético Madrid!" gives
        // "atletico madrid".
        assertEquals("atletico madrid", Sports.norm("Atlético Madrid!"));
        // Aliases and short forms are expected to match, such as Man Utd and Spurs. "Winter" must
        // not count as "Inter", and a team playing itself or an empty team name must fail.
        assertTrue(Sports.bothTeams("Man Utd v Spurs", "Manchester United FC", "Tottenham Hotspur"));
        assertTrue(Sports.bothTeams("Hull City v Stoke", "Hull City", "Stoke City"));
        assertFalse(Sports.bothTeams("Winter v Roma", "Inter", "Roma"));
        assertFalse(Sports.bothTeams("Arsenal v Arsenal", "Arsenal", "Arsenal"));
        assertFalse(Sports.bothTeams("Arsenal v Chelsea", "", "Chelsea"));

        // MUTV HD is expected to count as a club channel even for a pair not involving its club. A
        // channel named after one of the teams also counts.
        assertTrue(Sports.clubChannel("MUTV HD", "Arsenal", "Chelsea"));
        assertTrue(Sports.clubChannel("Arsenal TV", "Arsenal", "Chelsea"));
        assertFalse(Sports.clubChannel("Sky TV", "Arsenal", "Chelsea"));
        // A team channel needs both the Premier League category and one of the two team names in
        // its title.
        assertTrue(Sports.teamChannel("EPL Teams Arsenal HD", "Premier League", "Arsenal", "Chelsea"));
        assertFalse(Sports.teamChannel("EPL Teams Arsenal HD", "Sports", "Arsenal", "Chelsea"));
        assertFalse(Sports.teamChannel("EPL Teams Everton HD", "Premier League", "Arsenal", "Chelsea"));

        // A general sports channel or an event channel naming both teams is expected to be
        // eligible; a Kids channel is not.
        assertTrue(Sports.eligibleChannel("Sports 1", "Canada", "A", "B"));
        assertTrue(Sports.eligibleChannel("Arsenal v Chelsea", "Events", "Arsenal", "Chelsea"));
        assertFalse(Sports.eligibleChannel("Cartoon Network", "Kids", "Arsenal", "Chelsea"));
    }

    @Test public void broadcasterKeysRegionsAndSlots() {
        // Country and quality words and spaces are dropped, so "Alpha Sports 2 UK FHD" gives
        // "alphasports2". "Stan" on its own becomes "stansport".
        assertEquals("alphasports2", Sports.broadcasterKey("Alpha Sports 2 UK FHD"));
        assertEquals("stansport", Sports.broadcasterKey("Stan"));

        // A channel's region prefix must agree with the broadcaster's country, so UK matches
        // United Kingdom but not Canada. An unprefixed name is expected to match a named country
        // but not an empty one. A fixture named in the channel must be the same two teams.
        assertTrue(Sports.broadcasterMatches("Alpha Sports", "United Kingdom", "UK: Alpha Sports HD", "", "A", "B"));
        assertFalse(Sports.broadcasterMatches("Alpha Sports", "Canada", "UK: Alpha Sports HD", "", "A", "B"));
        assertTrue(Sports.broadcasterMatches("Alpha Sports", "Canada", "Alpha Sports", "", "A", "B"));
        assertFalse(Sports.broadcasterMatches("Alpha Sports", "", "Alpha Sports", "", "A", "B"));
        assertTrue(Sports.broadcasterMatches("Sky Sports", "UK", "Sky Sports Main Event", "", "A", "B"));
        assertTrue(Sports.broadcasterMatches("Alpha Sports", "UK", "UK: Alpha Sports Arsenal v Chelsea", "", "Arsenal", "Chelsea"));
        assertFalse(Sports.broadcasterMatches("Alpha Sports", "UK", "UK: Alpha Sports Everton v Chelsea", "", "Arsenal", "Chelsea"));
        assertTrue(Sports.broadcasterMatches("Stan Sport", "Australia", "AU: Stan Sport 2", "", "A", "B"));

        // DAZN in Canada and Alpha in Germany are expected to be rejected, while a club channel or
        // ESPN with no country is expected to pass.
        assertFalse(Sports.eligibleBroadcast("DAZN", "Canada", "A", "B"));
        assertFalse(Sports.eligibleBroadcast("Alpha", "Germany", "A", "B"));
        assertTrue(Sports.eligibleBroadcast("Arsenal TV", "Germany", "Arsenal", "Chelsea"));
        assertTrue(Sports.eligibleBroadcast("ESPN", "", "A", "B"));

        // An Australian Stan Event channel with no fixture in its name counts as an unassigned
        // slot for Stan Sport in Australia. It fails with a fixture in its name, with another
        // country, or for another broadcaster.
        assertTrue(Sports.unassignedProviderSlot("Stan Sport", "Australia", "AU: Stan Event 3", ""));
        assertFalse(Sports.unassignedProviderSlot("Stan Sport", "Australia", "AU: Stan Event 3 Arsenal v Chelsea", ""));
        assertFalse(Sports.unassignedProviderSlot("Stan Sport", "Canada", "AU: Stan Event 3", ""));
        assertTrue(Sports.unassignedProviderSlot("DAZN", "Canada", "DAZN 4", "Canada"));
        assertFalse(Sports.unassignedProviderSlot("Alpha", "Australia", "AU: Stan Event 3", ""));

        // Of three candidates, the two with the same name collapse into one result and the
        // Canadian entry is dropped.
        assertEquals(List.of("UK: Alpha Sports HD"), Sports.resolveBroadcaster("Alpha Sports", "UK",
                List.of(new String[]{"UK: Alpha Sports HD", ""}, new String[]{"UK: Alpha Sports HD", "UK"}, new String[]{"CA: Alpha Sports", ""}), "A", "B"));
    }
}
